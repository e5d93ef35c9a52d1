/*
 * Calls repo.startPv for uid and navigates only when a non-null chat id comes back.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.repository.IxtanexRepository

suspend fun startPvChat(
    repo: IxtanexRepository,
    uid: Long,
    nav: (Long) -> Unit
) {
    val chatId = repo.startPv(uid)

    if (chatId != null)
        nav(chatId)
}
