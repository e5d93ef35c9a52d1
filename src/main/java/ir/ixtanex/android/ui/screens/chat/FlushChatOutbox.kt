/*
 * Flushes the repository outbox and ignores both values passed to its callback.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.repository.IxtanexRepository

suspend fun flushChatOutbox(repository: IxtanexRepository) {
    repository.flushOutbox { _, _ -> }
}
