/*
 * Lazy-list key selector that ignores the index and returns the chat's id.
 */
package ir.ixtanex.android.ui.screens.home

internal object ChatItemIdSelector : (Int, ChatItem) -> Any {
    override fun invoke(idx: Int, c: ChatItem): Any = c.id
}
