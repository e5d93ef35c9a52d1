/*
 * Runs the app's PIN lock as one composable that keeps the typed digits and a wrong-code message
 * in remembered state. Each keypad press goes through press, which appends a digit and, once the
 * entry is as long as lockCode, compares the two, calls onUnlocked on a match or sets the message,
 * and then empties the entry. The row of dots redraws from that same state, and backspace trims
 * it. When biometrics are enabled, showBiometric builds a BiometricPrompt that calls onUnlocked on
 * success; it is opened once when the screen first composes and again from its button.
 */
package ir.ixtanex.android.ui.screens.lock

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * The app lock: a PIN keypad checked against [lockCode] once as many digits as it has are typed;
 * with [biometricEnabled], the biometric prompt opens once by itself and from its button.
 */
@Composable
fun LockScreen(onUnlocked: () -> Unit, lockCode: String, biometricEnabled: Boolean) {
    // Cast with as?, so a host that is not a FragmentActivity yields null and showBiometric
    // returns without showing anything, since BiometricPrompt needs a FragmentActivity.
    val activity = LocalContext.current as? FragmentActivity
    // Digits typed so far; remember keeps them across recompositions until an attempt of full
    // length resets them.
    var entered by remember { mutableStateOf("") }
    // Null means no message; the text under the dots then shows an empty string.
    var error by remember { mutableStateOf<String?>(null) }

    // Builds a new prompt and callback on every call; only success is handled, so a cancel or
    // error leaves the PIN keypad in use.
    fun showBiometric() {
        val host = activity ?: return
        // The main executor delivers the callback on the main thread, where onUnlocked then runs.
        val prompt = BiometricPrompt(
            host,
            ContextCompat.getMainExecutor(host),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onUnlocked()
                }
            }
        )
        // The negative button text is required here because device credentials are not among the
        // allowed authenticators.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("باز کردن قفل برنامه")
            .setNegativeButtonText("انصراف")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
        // Any exception from authenticate is dropped, so a prompt that cannot open leaves only the
        // keypad.
        try { prompt.authenticate(info) } catch (_: Exception) {}
    }

    // Keyed on Unit, this runs once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { if (biometricEnabled) showBiometric() }

    // With lockCode "1234", pressing 1, 2 and 3 fills three dots; the fourth press of 5 makes
    // "1235", which does not match, so the message is set and the entry is emptied.
    fun press(digit: Char) {
        // Ignores presses once the entry already has as many digits as lockCode.
        if (entered.length >= lockCode.length) return
        entered += digit
        // A new digit clears the message from the last wrong attempt.
        error = null
        if (entered.length == lockCode.length) {
            if (entered == lockCode) onUnlocked() else error = "رمز اشتباه است"
            // The entry is emptied after both outcomes, so the next attempt starts from zero
            // digits.
            entered = ""
        }
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        LockScreenContent.emptyContent()
        Spacer(Modifier.height(12.dp))
        Text("رمز قفل را وارد کنید", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // One dot per lockCode character; dot i is filled while i is less than the number of
            // typed digits.
            repeat(lockCode.length) { i ->
                val filled = i < entered.length
                Box(
                    Modifier.size(14.dp).clip(CircleShape).background(
                        if (filled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
                    )
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(error ?: "", color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(16.dp))
        // A keypad reads left to right in any layout direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The strings give the rows top to bottom, so 1 2 3 sits above 4 5 6 and 7 8 9.
                for (row in listOf("123", "456", "789")) {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        row.forEach { d -> TextButton(onClick = { press(d) }, Modifier.size(72.dp)) { Text("$d", fontSize = 26.sp) } }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // A blank cell of key size keeps 0 under the middle column.
                    Spacer(Modifier.size(72.dp))
                    TextButton(onClick = { press('0') }, Modifier.size(72.dp)) { Text("0", fontSize = 26.sp) }
                    // Backspace on an empty entry stays empty, and it does not clear the error
                    // message.
                    TextButton(
                        onClick = { entered = entered.dropLast(1) },
                        Modifier.size(72.dp),
                        content = LockScreenContent.backspaceIcon
                    )
                }
            }
        }
        if (biometricEnabled) {
            Spacer(Modifier.height(16.dp))
            TextButton(onClick = { showBiometric() }, content = LockScreenContent.biometricButtonContent)
        }
    }
}
