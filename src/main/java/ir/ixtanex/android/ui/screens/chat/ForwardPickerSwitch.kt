/*
 * Switch callback that adds or removes one chat's id from the selection, based on the new checked
 * value it receives.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatPreview

internal class ForwardPickerSwitch(
    private val chat: ChatPreview,
    private val selected: MutableState<Set<Long>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // حداکثر ۱۰ چت قابل انتخاب است
        selected.value =
            if (!checked) {
                selected.value - chat.id
            } else if (selected.value.size >= 10) {
                // With 10 ids already selected, a new check is ignored and the set stays as it is;
                // for example, size 10 stays 10.
                selected.value
            } else {
                selected.value + chat.id
            }
    }
}
