/*
 * Renders the account section of the profile as a column of ProfileRow entries backed by shared
 * MutableState holders. Name, username and email are read from info on each composition. Row
 * clicks only write state (the name draft, dialog flags, password message and flag) or copy text,
 * so the dialogs are shown by whatever observes those flags.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import ir.ixtanex.android.data.repository.AccountInfo

internal class AccountCategory(
    private val info: MutableState<AccountInfo?>,
    private val nameDraft: MutableState<String>,
    private val showNameDialog: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
    private val passMsg: MutableState<String?>,
    private val passOk: MutableState<Boolean>,
    private val showPassDialog: MutableState<Boolean>,
) {
    @Composable operator fun invoke(columnScope: ColumnScope) {
        // A null info, a null fullname or a blank fullname all fall back to the dash placeholder.
        val displayName = readAccountInfo(info)?.fullname?.ifBlank { "—" } ?: "—"
        // Tapping seeds the draft with the raw fullname, which is empty when missing rather than
        // the dash, before opening the name dialog.
        ProfileRow(
            Icons.Default.Edit,
            "نام نمایشی",
            displayName,
            showChevron = true,
            onClick = {
                setNameDraft(nameDraft, readAccountInfo(info)?.fullname ?: "")
                setShowNameDialog(showNameDialog, true)
            },
        )
        val uname = readAccountInfo(info)?.username ?: ""
        ProfileRow(
            Icons.Default.AlternateEmail,
            "آیدی",
            "@$uname",
            ProfileIcons.copyIdIcon,
            onClick = { profileScreenCopyText(clipboard, ctx, "آیدی", readAccountInfo(info)?.username ?: "") },
        )
        val mail = readAccountInfo(info)?.email
        // The email row is left out entirely when the address is null, empty or whitespace only.
        if (!mail.isNullOrBlank()) {
            ProfileRow(
                Icons.Default.Email,
                "ایمیل",
                readAccountInfo(info)?.email ?: "",
                ProfileIcons.copyEmailIcon,
                onClick = { profileScreenCopyText(clipboard, ctx, "ایمیل", readAccountInfo(info)?.email ?: "") },
            )
        }
        // Opening the password dialog first clears passMsg and resets passOk, so a result from an
        // earlier attempt does not reappear.
        ProfileRow(
            Icons.Default.Lock,
            "تغییر رمز عبور",
            showChevron = true,
            last = true,
            onClick = {
                setPassMsg(passMsg, null)
                setPassOk(passOk, false)
                setShowPassDialog(showPassDialog, true)
            },
        )
    }
}
