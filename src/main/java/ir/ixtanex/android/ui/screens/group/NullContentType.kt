/*
 * Content-type lambda that returns null for every item it gets.
 */
package ir.ixtanex.android.ui.screens.group

private val NullContentType: (item: Any?) -> Nothing? = { null }
