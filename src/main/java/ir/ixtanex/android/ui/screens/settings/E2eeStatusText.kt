/*
 * Shows one of two fixed labels for the E2EE action, depending on the shared e2eeReady flag, and
 * updates when that state changes.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class E2eeStatusText(
    private val e2eeReady: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Text(if (e2eeReady.value) "ثبت دستگاه" else "فعال\u200cسازی رمزنگاری سرتاسری")
    }
}
