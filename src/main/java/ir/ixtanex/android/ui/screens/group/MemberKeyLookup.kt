package ir.ixtanex.android.ui.screens.group

import ir.ixtanex.android.data.model.Member

/** Maps a list index to the key of the member at that index. */
class MemberKeyLookup(
    private val key: (item: Member) -> Any?,
    private val items: List<Member>,
) :
    (Int) -> Any? {
    /**
     * index must lie within items; otherwise items[index] throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
