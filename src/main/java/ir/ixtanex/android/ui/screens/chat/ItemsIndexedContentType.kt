package ir.ixtanex.android.ui.screens.chat

/**
 * Content type is always null; the lookup makes an out-of-range index fail instead of quietly
 * returning null.
 */
class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type is set; the item is still looked up by index.
        items[index]
        return null
    }
}
