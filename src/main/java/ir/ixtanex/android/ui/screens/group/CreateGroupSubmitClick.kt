/*
 * Builds the submit click handler. Each click launches a coroutine in scope that sets loading and
 * asks the repository to create a group or channel from the trimmed name.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CreateGroupSubmitClick(scope: CoroutineScope, repo: IxtanexRepository, onDone: () -> Unit, loading: MutableState<Boolean>, name: MutableState<String>, isChannel: MutableState<Boolean>, err: MutableState<String>): () -> Unit = {
                scope.launch { loading.value = true; val result = repo.createGroup(name.value.trim(), isChannel.value)
                    // Loading is cleared before branching, so the spinner stops on both outcomes.
                    // On success onDone runs, and otherwise err receives a message.
                    loading.value = false; if (result.isSuccess) onDone() else err.value = "خطا در ایجاد" }
            }
