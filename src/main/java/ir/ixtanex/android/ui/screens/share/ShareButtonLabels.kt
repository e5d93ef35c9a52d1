/*
 * Holds three button content lambdas, each showing one fixed Text, typed as RowScope content so
 * they fit a Material button's content slot.
 */
package ir.ixtanex.android.ui.screens.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ShareButtonLabels {

    /**
     * Each object val keeps one lambda instance, so every caller passes the same instance on each
     * recomposition.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("\u0627\u0646\u0635\u0631\u0627\u0641") }

    val retryLabel: @Composable RowScope.() -> Unit = { Text("\u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f") }

    val dismissLabel: @Composable RowScope.() -> Unit = { Text("\u0644\u063a\u0648") }
}
