/*
 * Renders a password prompt: a hint chosen by e2eeReady above a single-line masked field. The
 * caller owns both states; this composable only reads e2eeReady and writes unlockPass on each
 * keystroke.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun PasswordFieldContent(e2eeReady: MutableState<Boolean>, unlockPass: MutableState<String>) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // When e2eeReady is true the hint asks for the current password to register this device;
        // otherwise it asks the user to choose one password to protect the account keys.
        Text(
            if (e2eeReady.value) {
                "رمز عبور فعلی را برای ثبت این دستگاه وارد کنید:"
            } else {
                "یک کلمه عبور برای محافظت از کلیدهای حساب انتخاب کنید (یک رمز عبور فقط)."
            },
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = unlockPass.value,
            onValueChange = { unlockPass.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("رمز عبور") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
    }
}
