package ir.ixtanex.android.ui.screens.group

import ir.ixtanex.android.data.model.Member

/** Maps a list index to the key of the member at that index. */
class MembersKeyLambda(
    private val key: (item: Member) -> Any?,
    private val items: kotlin.collections.List<Member>,
) :
    (kotlin.Int) -> Any? {
    /**
     * index must lie within items; otherwise items[index] throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: kotlin.Int): Any? {
        return key.invoke(items[index])
    }
}
