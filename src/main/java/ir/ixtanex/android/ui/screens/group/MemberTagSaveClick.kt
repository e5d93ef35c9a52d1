/*
 * Save-button handler that checks the name, marks the editor as saving, then passes every current
 * field state to MemberTagEditorSave in a coroutine on the given scope.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/** Validates the name and launches the save in a coroutine. */
internal class MemberTagSaveClick(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val onSave: (name: String, color: String, photoFile: File?, removePhoto: Boolean) -> Unit,
    private val photoUri: MutableState<Uri?>,
    private val color: MutableState<String>,
    private val removePhoto: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A blank name (empty or only whitespace) shows a short toast and returns before saving is
        // set, so nothing is launched.
        if (name.value.isBlank()) { Toast.makeText(ctx, "نام تگ را وارد کنید", Toast.LENGTH_SHORT).show(); return }
        // Set before launching, so anything reading this state sees the save as running right
        // away.
        saving.value = true
        scope.launch(block = MemberTagEditorSave(onSave, ctx, photoUri, name, color, removePhoto, saving))
    }
}
