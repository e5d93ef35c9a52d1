package ir.ixtanex.android.ui.screens.chat

// No-op default callback taking a string and an id.
internal object NoOpGroupPreview : (String, Long) -> Unit {
    /**
     * Ignores both arguments and returns Unit, so invoking it has no effect.
     */
    override fun invoke(username: String, groupId: Long): Unit = Unit
}
