package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0

/**
 * Only ever opens the set-code prompt and never closes it.
 */
internal class ShowSetCodeSetter(
    private val showSetCode: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showSetCode.value = true
    }
}
