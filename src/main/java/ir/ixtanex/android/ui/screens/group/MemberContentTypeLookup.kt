package ir.ixtanex.android.ui.screens.group

import ir.ixtanex.android.data.model.Member

/** Maps a list index to the content type of the member at that index. */
class MemberContentTypeLookup(
    private val contentType: (item: Member) -> Any?,
    private val items: List<Member>,
) :
    (Int) -> Any? {
    /**
     * index must lie within items; out-of-range values make items[index] throw
     * IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
