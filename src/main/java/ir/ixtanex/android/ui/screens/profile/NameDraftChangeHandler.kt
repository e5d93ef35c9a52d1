/*
 * Returns a text-change callback that keeps drafts of up to 20 characters and drops any longer
 * edit.
 */
package ir.ixtanex.android.ui.screens.profile

import androidx.compose.runtime.MutableState

internal fun createNameDraftChangeHandler(
    nameDraftState: MutableState<String>,
): (String) -> Unit = {
                    if (it.length <= 20) {
                        nameDraftState.value = it
                    }
}
