/*
 * Stores each username edit trimmed of outer whitespace and clears any shown error, so the error
 * disappears once the user types.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

internal class UsernameChangeAction(
    private val usernameDraft: MutableState<String>,
    private val usernameError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // For example, "  name " is stored as "name".
        usernameDraft.value = text.trim()
        usernameError.value = null
    }


}
