/*
 * Builds the settings screen with three sections: a theme choice, an app lock based on a code and
 * optional biometrics, and an end-to-end encryption section showing status and the list of
 * enrolled devices. Stored preferences come from PreferencesManager flows, which are collected as
 * Compose state, so every switch or radio button writes to the store and the screen redraws from
 * the next emission. Local dialog and E2EE values live in MutableState holders that are passed by
 * reference to the top-level helpers and action objects, so both sides read and write the same
 * state. The device list loads once when the screen enters composition, and loads again after each
 * successful unlock or revoke.
 */
package ir.ixtanex.android.ui.screens.settings

import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.google.gson.JsonObject
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Wrapping these in remember keeps one PreferencesManager and one repository for as long as
    // the screen stays in composition, so recompositions reuse them instead of building new ones
    // from the context.
    val prefs = remember { PreferencesManager(context) }
    val repo = remember { IxtanexRepository(context) }
    val scope = rememberCoroutineScope()

    // These initial values are shown until each flow's first emission. For example, lockCode
    // starts as "", so a switch tap that lands before the stored code arrives is handled as if no
    // code were set.
    val theme by prefs.themeFlow.collectAsState(initial = "system")
    val lockEnabled by prefs.lockEnabledFlow.collectAsState(initial = false)
    val lockBiometric by prefs.lockBiometricFlow.collectAsState(initial = false)
    val lockCode by prefs.lockCodeFlow.collectAsState(initial = "")
    // The set-code dialog's and the E2EE section's holders are shared with their fragments.
    val showSetCodeState = remember { mutableStateOf(false) }
    // The delegate reads and writes through the same holder that is passed to the dialog's action
    // objects, so changes made on either side are seen by both.
    var showSetCode by showSetCodeState
    val newCodeState = remember { mutableStateOf("") }
    var newCode by newCodeState
    val confirmCodeState = remember { mutableStateOf("") }
    var confirmCode by confirmCodeState
    val codeErrorState = remember { mutableStateOf<String?>(null) }
    var codeError by codeErrorState
    // Unlike the holders above, the unlock dialog's state is plain local state and is never handed
    // to any helper.
    var showUnlockDialog by remember { mutableStateOf(false) }
    var unlockPass by remember { mutableStateOf("") }
    var unlocking by remember { mutableStateOf(false) }

    // E2EE state
    val e2eeReadyState = remember { mutableStateOf(false) }
    val e2eeReady by e2eeReadyState
    val e2eeDevicesState = remember { mutableStateOf<List<E2eeDeviceRow>>(emptyList()) }
    val e2eeDevices by e2eeDevicesState
    val e2eeErrState = remember { mutableStateOf<String?>(null) }
    val e2eeErr by e2eeErrState
    val devicesLoadingState = remember { mutableStateOf(false) }
    val devicesLoading by devicesLoadingState
    // Holds the id of the one device being revoked. While it is non-null, every delete button is
    // disabled, so at most one revoke request runs at a time.
    var revokingId by remember { mutableStateOf<String?>(null) }

    // The six-argument call resolves to the top-level loadDevices below, binding this screen's
    // scope, repository and state holders so that callers here need no arguments.
    fun loadDevices() = loadDevices(scope, repo, devicesLoadingState, e2eeReadyState, e2eeDevicesState, e2eeErrState)

    // Sets revokingId before the repository call and clears it afterwards whatever the outcome, so
    // the row's spinner always stops. On success the list is reloaded so the server's updated
    // statuses replace the old rows; on failure the exception message is shown, or a generic text
    // if there is none.
    fun revokeDevice(id: String) {
        scope.launch {
            revokingId = id
            val res = repo.e2eeRevoke(id)
            revokingId = null
            if (res.isSuccess) {
                loadDevices()
                Toast.makeText(context, "دستگاه رد شد", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, res.exceptionOrNull()?.message ?: "خطا", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // With Unit as the key, this effect runs once each time the screen enters composition, not on
    // every recomposition. The load itself runs in the remembered scope passed in.
    LaunchedEffect(Unit) { loadDevicesOnStart(scope, repo, devicesLoadingState, e2eeReadyState, e2eeDevicesState, e2eeErrState) }

    // The dialog is composed only while showSetCode is true. Dismissing it from outside clears
    // both fields and the error so the next opening starts empty. The cancel button only hides it,
    // so any typed values are still there when it is opened again.
    if (showSetCode) {
        AlertDialog(
            onDismissRequest = { showSetCode = false; newCode = ""; confirmCode = ""; codeError = null },
            confirmButton = {
                Button(onClick = SettingsConfirmCodeAction(scope, newCodeState, codeErrorState, confirmCodeState, prefs, showSetCodeState)) { Text("ذخیره") }
            },
            dismissButton = { TextButton(onClick = { showSetCode = false }) { Text("لغو") } },
            title = { Text("تنظیم کد قفل") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each keystroke goes through the filter object rather than straight into the
                    // holder, and the password transformation masks the characters on screen.
                    OutlinedTextField(
                        value = newCode,
                        onValueChange = SettingsNewCodeFilter(newCodeState, codeErrorState),
                        label = { Text("کد جدید") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    // The confirmation field writes to its own holder through its own filter and
                    // shares the error holder with the first field.
                    OutlinedTextField(
                        value = confirmCode,
                        onValueChange = SettingsConfirmCodeFilter(confirmCodeState, codeErrorState),
                        label = { Text("تکرار کد") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    // The error line takes space only while codeError is non-null.
                    codeError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("تنظیمات") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowForward, contentDescription = "بازگشت") } },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .padding(16.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            // Theme
            Text("تم", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Each button counts as selected by comparing the stored theme string. Before the
                // first emission the initial "system" keeps the third button selected.
                RadioButton(selected = theme == "light", onClick = SettingsLightThemeAction(scope, prefs))
                Text("روشن")
                Spacer(Modifier.width(16.dp))
                RadioButton(selected = theme == "dark", onClick = SettingsDarkThemeAction(scope, prefs))
                Text("تاریک")
                Spacer(Modifier.width(16.dp))
                RadioButton(selected = theme == "system", onClick = SettingsSystemThemeAction(scope, prefs))
                Text("سیستم")
            }

            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(16.dp))

            // ─── App Lock ───
            Text("قفل برنامه", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("قفل با کد داخلی", style = MaterialTheme.typography.bodyMedium)
                    Text("قبل از باز شدن برنامه کد دریافت شود", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Turning it on with no stored code only opens the set-code dialog, which switches
                // the lock on once a code is saved. Turning it off wipes the stored lock
                // credentials. lockCode is the value from the latest emission at this composition.
                Switch(
                    checked = lockEnabled,
                    onCheckedChange = { enabled ->
                        scope.launch {
                            // Traces: enabled=true with lockCode "" skips the write and opens the
                            // dialog, so the switch stays off because lockEnabled has not changed.
                            // enabled=true with lockCode "1234" stores true. enabled=false stores
                            // false.
                            if (!enabled || !lockCode.isNullOrEmpty()) prefs.setLockEnabled(enabled)
                            if (enabled && lockCode.isNullOrEmpty()) {
                                showSetCode = true
                            }
                            // The disabled flag is written before the credentials are cleared, and
                            // both happen in the same coroutine, so they run in that order.
                            if (!enabled) {
                                prefs.clearLockCredentials()
                            }
                        }
                    },
                )
            }
            // The code button and the biometric row appear only while the stored lock flag is on.
            // The button's label shows whether a code already exists.
            if (lockEnabled) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { showSetCode = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (lockCode.isNullOrEmpty()) "تنظیم کد" else "تغییر کد")
                }
                Spacer(Modifier.height(8.dp))
                // The capability check runs once each time this block enters composition and asks
                // about the BIOMETRIC_WEAK class. Its result is not refreshed while the block
                // stays shown.
                val canBio = remember {
                    BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                        BiometricManager.BIOMETRIC_SUCCESS
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("باز کردن با بیومتریک", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            if (canBio) "اثر انگشت / تشخیص چهره" else "دستگاه پشتیبانی نمی‌کند",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The switch shows as on only when the stored preference is on and the device
                    // can authenticate. On a device that cannot, it shows as off and is disabled
                    // even if the stored value is true.
                    Switch(
                        checked = lockBiometric && canBio,
                        onCheckedChange = { scope.launch { prefs.setLockBiometric(it) } },
                        enabled = canBio,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))

            HorizontalDivider()

            Spacer(Modifier.height(16.dp))

            // ─── E2EE Section ───
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Default.Security, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("رمزنگاری سرتاسری و دستگاه‌های متصل", style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(8.dp))

            // The error text shows whenever e2eeErr holds a message. That message is set by a
            // failed device load.
            e2eeErr?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

            // Status badge
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Readiness comes only from the "enrolled" field of the last successful device
                // load, not from the unlock result itself.
                Text("وضعیت:", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.width(6.dp))
                Text(
                    if (e2eeReady) "فعال" else "غیرفعال",
                    color = if (e2eeReady) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Unlock button
            if (!e2eeReady) {
                // The activate button appears only while the section is not ready, and it only
                // opens the dialog below.
                OutlinedButton(onClick = { showUnlockDialog = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("فعال‌سازی")
                }
            }

            // Unlock dialog
            if (showUnlockDialog) {
                AlertDialog(
                    onDismissRequest = { showUnlockDialog = false; unlockPass = "" },
                    title = { Text("باز کردن قفل") },
                    text = {
                        OutlinedTextField(
                            value = unlockPass,
                            onValueChange = { unlockPass = it },
                            visualTransformation = PasswordVisualTransformation(),
                        )
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            if (unlockPass.isNotEmpty() && !unlocking) {
                                // The guard skips empty passwords and repeat taps. Because
                                // unlocking is set before the coroutine starts, a second tap in
                                // the same moment finds it already true.
                                unlocking = true
                                scope.launch {
                                    // The password and a default name for this device are sent
                                    // together, so unlocking the key store and enrolling this
                                    // device happen in one repository call.
                                    val result = repo.e2eeUnlockAndEnroll(unlockPass, IxtanexRepository.defaultDeviceName())
                                    // unlocking is cleared before the result is checked, so the
                                    // spinner stops whether the call succeeded or failed.
                                    unlocking = false
                                    // On success the password is cleared and the dialog hidden,
                                    // and the devices are reloaded so the status badge turns ready
                                    // from the server's answer.
                                    if (result.isSuccess) {
                                        unlockPass = ""
                                        showUnlockDialog = false
                                        loadDevices()
                                        Toast.makeText(context, "دفتر کلید باز شد", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(context, result.exceptionOrNull()?.message ?: "کلمه عبور نامعتبر", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }, enabled = unlockPass.isNotEmpty()) {
                            // While a request is running, a small spinner replaces the confirm
                            // label. The button stays enabled, but the guard above ignores taps.
                            if (unlocking) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            else Text("تایید")
                        }
                    },
                    dismissButton = { TextButton(onClick = { showUnlockDialog = false; unlockPass = "" }) { Text("لغو") } },
                )
            }

            // Devices list
            Spacer(Modifier.height(8.dp))
            Text("دستگاه‌های مجاز", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            // The three branches cover loading, then an empty result, then the rows. A failed load
            // leaves the previous rows in place because the list is not cleared.
            if (devicesLoading) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp))
                }
            } else if (e2eeDevices.isEmpty()) {
                Text("هیچ دستگاهی ثبت نشده است", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            } else {
                Column(verticalArrangement = Arrangement.Top) {
                    e2eeDevices.forEach { device ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Row(
                                    modifier = Modifier.padding(10.dp).fillMaxWidth(),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(device.name, style = MaterialTheme.typography.bodySmall)
                                        Text(device.platform, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                        // The shown fingerprint is the first 12 characters of the
                                        // device id followed by an ellipsis, for example
                                        // "a1b2c3d4e5f6…".
                                        Text(device.fingerprint + "…", style = MaterialTheme.typography.labelSmall)
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    // Only rows whose status is "active" get a revoke button. Rows
                                    // with no status from the server count as active because
                                    // e2eeDeviceRows defaults it.
                                    if (device.status == "active") {
                                        IconButton(
                                            onClick = { revokeDevice(device.id) },
                                            enabled = revokingId == null,
                                        ) {
                                            // The row being revoked shows a spinner while the
                                            // other rows keep their icon, and all of them are
                                            // disabled through revokingId.
                                            if (revokingId == device.id) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                            else Icon(Icons.Default.Delete, contentDescription = "حذف", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(20.dp))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Runs the device listing in the given scope. The loading flag is on only for the duration of the
 * repository call. On success the ready flag and the rows are both replaced from the answer. On
 * failure only the error holder is written, so the previous ready flag and rows remain.
 */
internal fun loadDevices(
    scope: CoroutineScope,
    repo: IxtanexRepository,
    devicesLoading: MutableState<Boolean>,
    e2eeReady: MutableState<Boolean>,
    e2eeDevices: MutableState<List<E2eeDeviceRow>>,
    e2eeErr: MutableState<String?>,
) {
    scope.launch {
        devicesLoading.value = true
        val res = repo.e2eeListDevices()
        devicesLoading.value = false
        if (res.isSuccess) {
            val obj = res.getOrNull()
            // A missing answer object or a missing "enrolled" key leaves the chain null, and null
            // == true is false, so the section is then marked not ready.
            e2eeReady.value = obj?.get("enrolled")?.asBoolean == true
            e2eeDevices.value = e2eeDeviceRows(obj)
        } else {
            e2eeErr.value = res.exceptionOrNull()?.message
        }
    }
}

/** The device rows of an E2EE status answer. */
internal fun e2eeDeviceRows(obj: JsonObject?): List<E2eeDeviceRow> {
    // When the answer or its "devices" key is missing, arr is null, nothing is iterated, and an
    // empty list comes back.
    val arr = obj?.getAsJsonArray("devices")
    val list = mutableListOf<E2eeDeviceRow>()
    arr?.forEach { el ->
        val item = el.asJsonObject
        // A missing device_id becomes "", which also makes the fingerprint "". Such a row's revoke
        // would send an empty id.
        val deviceId = item.get("device_id")?.asString ?: ""
        list.add(
            E2eeDeviceRow(
                id = deviceId,
                name = item.get("name")?.asString ?: "",
                platform = item.get("platform")?.asString ?: "",
                fingerprint = deviceId.take(12),
                status = item.get("status")?.asString ?: "active",
                isCurrent = item.get("is_current")?.asBoolean == true,
            )
        )
    }
    // The list keeps the order of the server's array, and duplicate ids are not merged.
    return list
}

// State reads and writes the settings fragments make through these names.
internal fun getNewCode(newCode: MutableState<String>): String = newCode.value
/**
 * Each helper reads or writes only the value of the holder it is given, so callers must pass the
 * same holder the screen remembered for the change to show.
 */
internal fun setNewCode(newCode: MutableState<String>, v: String) { newCode.value = v }
internal fun getConfirmCode(confirmCode: MutableState<String>): String = confirmCode.value
internal fun setConfirmCode(confirmCode: MutableState<String>, v: String) { confirmCode.value = v }
internal fun setCodeError(codeError: MutableState<String?>, v: String?) { codeError.value = v }
internal fun setShowSetCode(showSetCode: MutableState<Boolean>, v: Boolean) { showSetCode.value = v }
internal fun setShowUnlockDialog(showUnlockDialog: MutableState<Boolean>, v: Boolean) { showUnlockDialog.value = v }
internal fun setUnlockPass(unlockPass: MutableState<String>, v: String) { unlockPass.value = v }
/**
 * Reading value during composition subscribes the caller, so a composable that uses this redraws
 * when readiness changes.
 */
internal fun isE2eeReady(e2eeReady: MutableState<Boolean>): Boolean = e2eeReady.value

/** Saves the chosen theme ("light", "dark" or "system"); the app's root applies it at once. */
internal fun setTheme(scope: CoroutineScope, pm: PreferencesManager, theme: String) {
    // The write is launched in the given scope and this function returns before it completes. If
    // that scope is cancelled first, the theme may not be saved.
    scope.launch { pm.setTheme(theme) }
}
