package ir.ixtanex.android.ui.screens.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.navigation.NavHostController
import ir.ixtanex.android.MainActivity
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.data.repository.IxtanexRepository.E2eeState
import ir.ixtanex.android.service.PollingWorker
import ir.ixtanex.android.ui.navigation.Route
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val repo = remember { IxtanexRepository(ctx) }
    val prefs = remember { PreferencesManager(ctx) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Remembered credentials fill the form.
    LaunchedEffect(Unit) {
        prefs.getRememberCreds()?.let { (u, p) -> username = u; password = p }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text("ورود به حساب کاربری", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("نام کاربری") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("کلمه عبور") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        Row(Modifier.fillMaxWidth().clickable { rememberMe = !rememberMe }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(rememberMe, { rememberMe = it })
            Text("مرا به خاطر بسپار")
        }
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                scope.launch {
                    loading = true
                    err = null
                    val r = repo.login(username.trim(), password, rememberMe)
                    if (r.isFailure) {
                        loading = false
                        err = r.exceptionOrNull()?.message ?: "خطا در ورود"
                        return@launch
                    }
                    // The E2EE state after login is shown but never keeps the user out.
                    val e2ee = try { repo.postLoginE2ee(password) } catch (e: Exception) { Result.failure(e) }
                    val note = e2ee.fold(
                        { st -> (st as? E2eeState.Error)?.message ?: (st as? E2eeState.Locked)?.message },
                        { it.message ?: "رمزنگاری سرتاسری در دسترس نیست" }
                    )
                    note?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() }
                    loading = false
                    val dest = if (MainActivity.staticPendingShare != null) Route.Share.path else Route.Home.path
                    nav.navigate(dest) { popUpTo(Route.Login.path) { inclusive = true } }
                    PollingWorker.schedule(ctx)
                    // A link opened while logged out is followed now.
                    val links = ctx.getSharedPreferences("deep_link", Context.MODE_PRIVATE)
                    links.getString("pending_url", null)?.let { url ->
                        links.edit().remove("pending_url").apply()
                        (ctx as? MainActivity)?.handleCallIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !loading
        ) {
            if (loading) CircularProgressIndicator(Modifier.size(18.dp))
            else Text("ورود")
        }
        TextButton(onClick = { nav.navigate(Route.Register.path) }) { Text("حساب ندارید؟ ثبت‌نام") }
    }
}
