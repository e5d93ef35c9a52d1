package ir.ixtanex.android.ui.screens.group

/** Default content type for member list items: always null. */
object MembersDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
