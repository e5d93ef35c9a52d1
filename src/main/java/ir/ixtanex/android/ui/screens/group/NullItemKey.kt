package ir.ixtanex.android.ui.screens.group

// Default key function for lazy list items: supplies no key.
object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        // Always null, so no item gets an explicit key.
        return null
    }
}
