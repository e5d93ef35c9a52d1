/*
 * Key selector that identifies each chat preview by its id.
 */
package ir.ixtanex.android.ui.screens.group

import ir.ixtanex.android.data.model.ChatPreview

private val ChatPreviewKey: (ChatPreview) -> Long = { it.id }
