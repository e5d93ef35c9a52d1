/*
 * Each variant holds just its action's key, and because the class is sealed, a when over these
 * actions can be exhaustive.
 */
package ir.ixtanex.android.ui.components

/** Parsed Ixtanex deep-link / public-link action. */
sealed class IxtanexUrlAction {
    data class StartPv(val username: String) : IxtanexUrlAction()
    data class Join(val token: String) : IxtanexUrlAction()
    data class Chat(val groupId: Long) : IxtanexUrlAction()
    data class Mention(val username: String) : IxtanexUrlAction()
    /**
     * Both keys default to null, so either, both or neither may be set.
     */
    data class GroupPreview(val username: String? = null, val groupId: Long? = null) : IxtanexUrlAction()
    data class StartPvById(val userId: Long) : IxtanexUrlAction()
}
