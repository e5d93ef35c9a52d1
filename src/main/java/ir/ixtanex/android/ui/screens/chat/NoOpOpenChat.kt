package ir.ixtanex.android.ui.screens.chat

// No-op default callback taking an id.
internal object NoOpOpenChat : (Long) -> Unit {
    /**
     * Ignores the id and returns Unit, so invoking it has no effect.
     */
    override fun invoke(chatId: Long): Unit = Unit
}
