/*
 * Checks and submits a password change from the profile dialog, and is used as a click handler. It
 * reads and writes shared Compose state for the three password fields, the message, the success
 * flag, the busy flag and the dialog's visibility. The field-change actions in this package clear
 * the same message state. Checks run at once, then a coroutine calls the repository and writes the
 * result back.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChangePasswordAction(
    private val scope: CoroutineScope,
    private val newPassState: MutableState<String>,
    private val passOkState: MutableState<Boolean>,
    private val passMsgState: MutableState<String?>,
    private val confirmPassState: MutableState<String>,
    private val changingPassState: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val ctx: Context,
    private val curPassState: MutableState<String>,
    private val showPassDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val newPass = newPassState.value
        // Passwords under six characters are rejected: five characters sets the error and never
        // reaches the repository.
        if (newPass.length < 6) {
            passOkState.value = false
            passMsgState.value = "رمز جدید حداقل ۶ کاراکتر باشد"
            return
        }
        if (newPass != confirmPassState.value) {
            passOkState.value = false
            passMsgState.value = "تکرار رمز مطابقت ندارد"
            return
        }
        // This is set before launching so the button shows a spinner and the dialog refuses to
        // close during the request.
        changingPassState.value = true
        scope.launch {
            val current = curPassState.value
            val next = newPassState.value
            var result = repo.e2eeChangePassword(current, next)
            if (result.isFailure) {
                // An exception with no message gives an empty string, which never matches the
                // fallback marker.
                val msg = result.exceptionOrNull()?.message ?: ""
                // Fall back to a plain password change when the key bundle step fails
                if (msg.contains("بسته کلید")) {
                    result = repo.changePassword(current, next)
                }
            }
            changingPassState.value = false
            passOkState.value = result.isSuccess
            if (result.isSuccess) {
                // On success all three fields are cleared and the dialog is hidden. The toast
                // shows the repository's returned string, or a default message when that is null.
                curPassState.value = ""
                newPassState.value = ""
                confirmPassState.value = ""
                passMsgState.value = null
                showPassDialogState.value = false
                Toast.makeText(
                    ctx,
                    result.getOrNull() ?: "رمز عبور و بسته کلید به\u200cروزرسانی شدند",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                passMsgState.value = result.exceptionOrNull()?.message ?: "خطا"
            }
        }
    }
}
