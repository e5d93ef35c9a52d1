/*
 * Text-change handler for the name field that truncates input to 30 characters and clears any
 * shown error.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

internal class NameChangeHandler(
    private val nameDraft: MutableState<String>,
    private val nameError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(
        text: String,
    ) {
        // take(30) counts UTF-16 chars, so a 35-character paste keeps its first 30.
        nameDraft.value = text.take(30)
        nameError.value = null
    }
}
