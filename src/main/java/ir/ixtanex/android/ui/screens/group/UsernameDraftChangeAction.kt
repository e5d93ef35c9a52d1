/*
 * Updates the username draft from text input, trimming edge whitespace and clearing any earlier
 * error on every change.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

private class UsernameDraftChangeAction(
    private val usernameDraft: MutableState<String>,
    private val usernameError: MutableState<String?>,
) : (String) -> Unit {
        override fun invoke(text: String) {
            usernameDraft.value = text.trim()
            usernameError.value = null
        }
    }
