package ir.ixtanex.android.ui.screens.group

// Maps a lazy list index to the content type of the item at that position.
class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? {
        // Position must be in 0 until items.size, else indexing throws.
        return contentType(items[position])
    }
}
