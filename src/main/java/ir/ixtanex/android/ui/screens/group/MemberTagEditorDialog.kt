/*
 * Keeps a member's tag draft in local state seeded from the initial values: a name, one colour
 * from a fixed swatch row, and a photo that may be newly picked or marked for removal. The save
 * button passes these to MemberTagSaveClick with the saving flag. That flag disables the button
 * and is passed to the guard on both dismiss paths. When canRemove allows it, removing the whole
 * tag goes through a second confirm dialog drawn over the first.
 */
package ir.ixtanex.android.ui.screens.group

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.File

// Swatches offered for a tag; the first is the default tag colour.
private val TagColors = listOf("#5B76F6", "#E53935", "#43A047", "#FB8C00", "#8E24AA", "#00897B")

/** Sets a member's tag (name, colour, optional photo) or removes it. */
@Composable
internal fun MemberTagEditorDialog(
    memberName: String,
    initialName: String,
    initialColor: String,
    initialPhoto: String?,
    canRemove: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, File?, Boolean) -> Unit,
    onRemove: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These remember calls have no keys, so a later change to initialName or initialColor does not
    // reset a draft that is already open.
    val name = remember { mutableStateOf(initialName) }
    val color = remember { mutableStateOf(initialColor) }
    // Holds only a newly picked image. The stored photo is known only through initialPhoto.
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val removePhoto = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val showRemoveConfirm = remember { mutableStateOf(false) }
    // GetContent gives null when the picker is cancelled, and that null is written too, which
    // clears any earlier pick.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { photoUri.value = it }
    AlertDialog(
        onDismissRequest = MemberTagDismissGuard(onDismiss, saving),
        title = { Text("تگ $memberName") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, MemberTagNameChange(name), label = { Text("نام تگ") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The selected swatch is matched ignoring case, so "#5b76f6" still gets the
                    // border on the first swatch. A colour not in TagColors leaves every swatch
                    // without a border.
                    TagColors.forEach { hex ->
                        Surface(
                            Modifier.size(28.dp).semantics { contentDescription = hex }.clickable(onClick = MemberTagColorSelect(hex, color)),
                            shape = CircleShape,
                            color = Color(android.graphics.Color.parseColor(hex)),
                            border = if (color.value.equals(hex, true)) BorderStroke(3.dp, MaterialTheme.colorScheme.onSurface) else null,
                        ) {}
                    }
                }
                Row {
                    TextButton(onClick = MemberTagPickPhoto(pickPhoto)) { Text(if (photoUri.value != null) "عکس انتخاب شد" else "انتخاب عکس") }
                    // Remove photo is offered when a new photo is picked, or when a stored photo
                    // exists and is not yet marked for removal. For example, a non-blank
                    // initialPhoto with removePhoto false shows the button. Once removePhoto is
                    // true and nothing new is picked, the button hides.
                    if (photoUri.value != null || (!initialPhoto.isNullOrBlank() && !removePhoto.value)) {
                        TextButton(onClick = MemberTagRemovePhoto(photoUri, removePhoto)) { Text("حذف عکس") }
                    }
                }
                if (canRemove) {
                    TextButton(onClick = MemberTagShowRemoveConfirm(showRemoveConfirm)) { Text("حذف تگ", color = MaterialTheme.colorScheme.error) }
                }
            }
        },
        confirmButton = {
            Button(onClick = MemberTagSaveClick(ctx, scope, name, saving, onSave, photoUri, color, removePhoto), enabled = !saving.value) {
                MemberTagSaveLabel(saving)
            }
        },
        dismissButton = { TextButton(onClick = MemberTagDismissGuard(onDismiss, saving)) { Text("انصراف") } },
    )
    // The confirm dialog is a separate AlertDialog emitted after the editor, so it appears above
    // it while showRemoveConfirm is true.
    if (showRemoveConfirm.value) {
        AlertDialog(
            onDismissRequest = MemberTagDismissRemoveConfirm(showRemoveConfirm),
            title = { Text("حذف تگ؟") },
            confirmButton = { TextButton(onClick = MemberTagConfirmRemove(onRemove, showRemoveConfirm)) { Text("حذف", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = MemberTagDismissRemoveConfirm(showRemoveConfirm)) { Text("انصراف") } },
        )
    }
}
