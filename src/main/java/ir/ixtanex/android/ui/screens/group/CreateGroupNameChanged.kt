/*
 * Returns an input handler that keeps only the first 30 characters in name.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

internal fun CreateGroupNameChanged(name: MutableState<String>): (String) -> Unit = { text: String -> name.value = text.take(30) }
