/*
 * Collects a name, username, email and a password typed twice, registers the account through
 * IxtanexRepository, then sets up end-to-end encryption keys with the same password before calling
 * onSuccess. Form values and progress flags are held in remembered Compose state. One button
 * coroutine runs the steps in order: password match check, registration, key setup, clearing the
 * passwords and navigation. The registered flag carries over between taps, so a failed key setup
 * keeps the user here with a retry button.
 */
package ir.ixtanex.android.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.launch

@Composable
fun RegisterScreen(onSuccess: () -> Unit, onLogin: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps one repository instance across recompositions instead of building a new one
    // from the Context each time.
    val repo = remember { IxtanexRepository(ctx) }
    var fullname by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Set only after a successful register call. It changes the button label and stops later taps
    // from registering again, but as remembered state it is lost if the screen leaves composition.
    var registered by remember { mutableStateOf(false) }
    var e2eeLoading by remember { mutableStateOf(false) }
    // Set when key setup starts and never cleared here, so the progress note stays visible after a
    // failure.
    var e2eeStatus by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text("ساخت حساب کاربری", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(fullname, { fullname = it }, Modifier.fillMaxWidth(), label = { Text("نام") })
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("نام کاربری") })
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("ایمیل") })
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("عبور") }, visualTransformation = PasswordVisualTransformation())
        OutlinedTextField(pass2, { pass2 = it }, Modifier.fillMaxWidth(), label = { Text("تکرار عبور") }, visualTransformation = PasswordVisualTransformation())
        // err is not reset at the start of a new attempt, so an old message stays until a later
        // failure replaces it.
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        e2eeStatus?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                scope.launch {
                    // Checked before any network call and compared untrimmed, while name, username
                    // and email are trimmed before sending.
                    if (pass != pass2) {
                        err = "کلمه عبور مطابقت ندارد"
                        return@launch
                    }
                    // Registration is skipped on retry once the account exists; only key setup is repeated
                    if (!registered) {
                        loading = true
                        val r = repo.register(username.trim(), email.trim(), fullname.trim(), pass, pass2)
                        loading = false
                        if (r.isFailure) {
                            // If the exception has no message, err becomes null and no error text
                            // appears.
                            err = r.exceptionOrNull()?.message
                            return@launch
                        }
                        registered = true
                    }
                    e2eeLoading = true
                    e2eeStatus = "در حال فعال‌سازی رمزنگاری سرتاسری..."
                    // Key setup needs the same password as registration, which is why the password
                    // fields are kept until this step succeeds.
                    val e2eeResult = repo.e2eeInitialize(pass, IxtanexRepository.defaultDeviceName())
                    e2eeLoading = false
                    if (e2eeResult.isFailure) {
                        err = "برای ادامه باید رمزنگاری سرتاسری فعال شود: " +
                            (e2eeResult.exceptionOrNull()?.message ?: "ساخت کلیدها ناموفق بود") +
                            "؛ دوباره تلاش کنید."
                        return@launch
                    }
                    // Cleared only after both steps succeed, so a retry after a failed key setup
                    // can reuse them without retyping.
                    pass = ""
                    pass2 = ""
                    onSuccess()
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !loading && !e2eeLoading
        ) {
            // The spinner takes the label's place during both steps, and the label switches to the
            // retry text once registration has succeeded.
            if (loading || e2eeLoading) CircularProgressIndicator(Modifier.size(18.dp))
            else Text(if (registered) "تلاش دوباره برای فعال‌سازی رمزنگاری" else "ثبت‌نام")
        }
        TextButton(onClick = onLogin) { Text("قبلا حساب دارید؟ ورود") }
    }
}
