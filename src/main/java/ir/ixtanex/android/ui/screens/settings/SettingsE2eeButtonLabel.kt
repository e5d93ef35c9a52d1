/*
 * Text for the end-to-end encryption button, picked from e2eeReady: "register device" when keys
 * are ready, else "unlock / initialise keys".
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.SettingsE2eeButtonLabel(e2eeReady: MutableState<Boolean>) {
    Text(if (isE2eeReady(e2eeReady)) "ثبت دستگاه" else "بازگشایی / مقداردهی کلیدها")
}
