/*
 * Renders the account profile screen in Compose. It loads the account info once through the
 * repository and keeps every piece of dialog, form and progress state as a remembered MutableState
 * inside ProfileScreen. Those holders are passed by reference into helper functions that read and
 * write them. Two modal dialogs, one for name editing and one for password change, appear only
 * while their boolean flags are set. A scrollable body is built from ProfileCategory panels filled
 * with ProfileRow items, and a fixed bottom bar shows the app identity next to an updater control
 * driven by recheckUpdate.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.R
import ir.ixtanex.android.data.repository.AccountInfo
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.UpdateUiState
import ir.ixtanex.android.ui.components.rememberUpdaterState
import ir.ixtanex.android.ui.components.UpdaterControl
import ir.ixtanex.android.ui.components.fetchUpdateState
import ir.ixtanex.android.ui.components.LoadingView
import ir.ixtanex.android.ui.theme.IxtanexGlass
import ir.ixtanex.android.ui.theme.GlassPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the whole profile UI. onLogout falls back to onBack when the caller gives no separate
 * handler, so logging out simply navigates back by default.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit = onBack,
    onSettings: () -> Unit = {},
    onOpenChat: (Long) -> Unit = {}
) {
    val context = LocalContext.current
    // Remembered so recomposition reuses one repository instance instead of building a new one on
    // every pass.
    val repository = remember { IxtanexRepository(context) }
    val clipboard = LocalClipboardManager.current
    // Coroutines launched from click handlers run in this scope, so they are cancelled when
    // ProfileScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // Stays null until the initial load completes. Children receive the holder itself, so they see
    // the value once it arrives.
    val info = remember { mutableStateOf<AccountInfo?>(null) }
    // Starts true, so the first frames show only LoadingView until the LaunchedEffect below clears
    // it.
    val loading = remember { mutableStateOf(true) }
    val showNameDialog = remember { mutableStateOf(false) }
    val nameDraft = remember { mutableStateOf("") }
    val savingName = remember { mutableStateOf(false) }
    val uploadingPhoto = remember { mutableStateOf(false) }
    val showPassDialog = remember { mutableStateOf(false) }
    val curPass = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    val confirmPass = remember { mutableStateOf("") }
    val changingPass = remember { mutableStateOf(false) }
    // A null message hides the feedback line in the password dialog. passOk picks its colour:
    // primary when true, error otherwise.
    val passMsg = remember { mutableStateOf<String?>(null) }
    val passOk = remember { mutableStateOf(false) }
    val updateState = rememberUpdaterState()

    // Keyed on Unit, so it runs once per entry into the composition and not on recomposition.
    // loading is cleared only after getAccountInfo returns, so the body never renders before info
    // has been assigned.
    LaunchedEffect(Unit) {
        info.value = repository.getAccountInfo()
        loading.value = false
    }

    // Uses the GetContent contract to let the user pick a file. uri is null when the picker is
    // cancelled, and in that case no upload is started.
    val photoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // uploadPhoto receives the uploadingPhoto and info holders, which the BackHandler
            // below and the header read.
            scope.launch {
                uploadPhoto(context, uri, repository, uploadingPhoto, info)
            }
        }
    }
    // Swallow back presses while the profile photo is uploading.
    BackHandler(enabled = uploadingPhoto.value) {}

    // The dialog exists only while showNameDialog is true. Outside taps and back are ignored while
    // savingName is set, so an in-flight save cannot be dismissed.
    if (showNameDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!savingName.value) showNameDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The confirm button is enabled only when not saving and when the
                            // trimmed draft is non-empty. For example, a draft of "  " keeps it
                            // disabled.
                            createSaveNameHandler(scope, nameDraft, savingName, repository, context, info, showNameDialog)()
                        }
                    },
                    enabled = !savingName.value && nameDraft.value.trim().isNotEmpty()
                ) {
                    // The button label switches to a progress text while savingName is true. This
                    // gives feedback while the button is disabled.
                    Text(if (savingName.value) "در حال ثبت..." else "ثبت")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { createNameDialogDismissHandler(savingName, showNameDialog)() },
                    enabled = !savingName.value
                ) { Text("انصراف") }
            },
            title = { Text("ویرایش نام") },
            text = {
                OutlinedTextField(
                    value = nameDraft.value,
                    onValueChange = { createNameDraftChangeHandler(nameDraft)(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("نام شما") },
                    singleLine = true
                )
            }
        )
    }

    // Follows the same flag-and-guard pattern as the name dialog, using changingPass as the lock.
    if (showPassDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!changingPass.value) showPassDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The button enables only when current and new passwords are both
                            // non-empty. confirmPass is not part of that check, so any match test
                            // happens inside changePassword, which receives every holder it may
                            // update.
                            ChangePasswordAction(
                                scope, newPass, passOk, passMsg, confirmPass,
                                changingPass, repository, context, curPass, showPassDialog
                            )()
                        }
                    },
                    enabled = !changingPass.value &&
                        curPass.value.isNotEmpty() && newPass.value.isNotEmpty()
                ) {
                    Text(if (changingPass.value) "در حال ثبت..." else "تغییر رمز")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { ClosePasswordDialogIfIdle(changingPass, showPassDialog)() },
                    enabled = !changingPass.value
                ) { Text("انصراف") }
            },
            title = { Text("تغییر رمز عبور") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each password field routes edits through a handler that also receives
                    // passMsg, so typing can clear or replace the feedback line.
                    OutlinedTextField(
                        value = curPass.value,
                        onValueChange = { CurPassChangeAction(curPass, passMsg)(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("رمز فعلی") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = newPass.value,
                        onValueChange = { NewPassChangeAction(newPass, passMsg)(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("رمز جدید (حداقل ۶ کاراکتر)") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = confirmPass.value,
                        onValueChange = { ConfirmPassChangeAction(confirmPass, passMsg)(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("تکرار رمز جدید") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                    // Rendered only when a message is set. The same text slot serves success and
                    // error, told apart by passOk.
                    passMsg.value?.let {
                        Text(
                            it,
                            color = if (passOk.value) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        )
    }

    // The bottom bar sits outside the scrolling content, so the app identity and the update
    // control stay visible at all times.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("حساب کاربری") },
                navigationIcon = { ProfileTopBarNavIcon(onBack)() }
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                HorizontalDivider()
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) lets the logo and name block take all leftover width. This pushes
                    // UpdaterControl to the far end of the row.
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painter = painterResource(R.drawable.ic_logo_symbol),
                            contentDescription = "چاپار",
                            modifier = Modifier.size(40.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text("چاپار", style = MaterialTheme.typography.titleSmall)
                            Text(
                                "نسخه 5.25.13",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    // Check re-queries update state, install passes the update url to the
                    // download-and-install helper, and open hands the url to the system. All three
                    // act on the shared updateState.
                    UpdaterControl(
                        state = updateState.value,
                        onCheck = { recheckUpdate(updateState, scope, context) },
                        onInstall = { url -> StartUpdateDownloadAction(scope, context, updateState)(url) },
                        onOpen = { url -> OpenDownloadedUpdateAction(context)(url) }
                    )
                }
            }
        }
    ) { pad ->
        if (loading.value) {
            // return@Scaffold ends the content lambda early, so while loading is true only the
            // spinner is composed.
            LoadingView(Modifier.padding(pad))
            return@Scaffold
        }
        Column(
            Modifier
                .padding(pad)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The header receives the photo launcher, so tapping there can start the picker. It
            // also gets uploadingPhoto to reflect an upload in progress.
            GlassPanel(Modifier.fillMaxWidth(), shape = IxtanexGlass.ShapeHero) {
                ProfileHeader(photoLauncher, uploadingPhoto, info, clipboard, context)
            }

            ProfileCategory(title = "حساب کاربری") {
                // AccountCategory gets the dialog flags and drafts, so its rows can prefill
                // nameDraft or reset passMsg and passOk before opening a dialog.
                AccountCategory(
                    info = info,
                    nameDraft = nameDraft,
                    showNameDialog = showNameDialog,
                    clipboard = clipboard,
                    ctx = context,
                    passMsg = passMsg,
                    passOk = passOk,
                    showPassDialog = showPassDialog
                )(this)
            }

            ProfileCategory(title = "دسترسی‌ها") {
                PrivacyCategory(
                    onSettings = onSettings,
                    scope = scope,
                    repository = repository,
                    context = context,
                    onOpenChat = onOpenChat
                )
            }

            // An empty title makes ProfileCategory skip the heading, so the logout panel appears
            // as a bare glass card.
            ProfileCategory(title = "") {
                LogoutCategory(scope = scope, repository = repository, onLogout = onLogout)
            }

            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Wraps content in a full-width glass panel with an optional muted label above it. Blank titles,
 * including whitespace-only ones, show no label.
 */
@Composable
private fun ProfileCategory(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (title.isNotBlank()) {
            Text(
                title,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 12.dp)
            )
        }
        GlassPanel(Modifier.fillMaxWidth()) {
            Column { content() }
        }
    }
}

/**
 * Builds one tappable settings row: an icon tile, a title with an optional value line, an optional
 * trailing slot, a chevron and a bottom divider. tint colours the title. The icon uses primary
 * when tint is left at its default, and otherwise uses tint, so a custom tint such as the error
 * colour recolours both.
 */
@Composable
internal fun ProfileRow(
    icon: ImageVector,
    title: String,
    value: String? = null,
    trailing: @Composable (() -> Unit)? = null,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    showChevron: Boolean = true,
    last: Boolean = false,
    onClick: () -> Unit
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = IxtanexGlass.GlassFillStrong
            ) {
                Box(Modifier.padding(7.dp)) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (tint == MaterialTheme.colorScheme.onSurface)
                            MaterialTheme.colorScheme.primary else tint
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    title,
                    color = tint,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Null, empty and blank values all drop the second line, so the title alone
                // centres vertically in the row.
                if (!value.isNullOrBlank()) {
                    Text(
                        value,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The trailing content is followed by a fixed 8dp gap so it does not touch the
            // chevron.
            if (trailing != null) {
                trailing()
                Spacer(Modifier.width(8.dp))
            }
            if (showChevron) {
                Text(
                    "‹",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
        // The icon tile ends at 50dp: 16dp of row padding, 7dp of tile padding, 20dp of icon and
        // 7dp of tile padding. Starting the divider at 52dp begins it just past the tile. Set last
        // on the final row of a panel to omit it.
        if (!last) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 52.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
            )
        }
    }
}

/**
 * Sets Checking synchronously, so the control shows progress at once. The fetch then runs on the
 * IO dispatcher and its result is written back on Main. Because the coroutine runs in the screen's
 * scope, leaving the screen cancels it, and the state may stay Checking.
 */
internal fun recheckUpdate(
    updateState: MutableState<UpdateUiState>,
    scope: CoroutineScope,
    context: Context
) {
    updateState.value = UpdateUiState.Checking
    scope.launch(Dispatchers.IO) {
        val state = fetchUpdateState(context)
        withContext(Dispatchers.Main) {
            updateState.value = state
        }
    }
}

/**
 * Puts the value on the clipboard and shows a short toast naming label. Any exception is
 * swallowed, so a failed copy shows no toast and nothing reaches the caller.
 */
internal fun profileScreenCopyText(clipboard: ClipboardManager, context: Context, label: String, value: String) {
    try {
        clipboard.setText(AnnotatedString(value))
        Toast.makeText(context, "$label کپی شد", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
    }
}

// State reads and writes the profile fragments make through these names.
internal fun readAccountInfo(info: MutableState<AccountInfo?>): AccountInfo? = info.value
internal fun setShowNameDialog(showNameDialog: MutableState<Boolean>, v: Boolean) { showNameDialog.value = v }
internal fun setNameDraft(nameDraft: MutableState<String>, v: String) { nameDraft.value = v }
internal fun isUploadingPhoto(uploadingPhoto: MutableState<Boolean>): Boolean = uploadingPhoto.value
internal fun setShowPassDialog(showPassDialog: MutableState<Boolean>, v: Boolean) { showPassDialog.value = v }
internal fun setPassMsg(passMsg: MutableState<String?>, v: String?) { passMsg.value = v }
internal fun setPassOk(passOk: MutableState<Boolean>, v: Boolean) { passOk.value = v }
