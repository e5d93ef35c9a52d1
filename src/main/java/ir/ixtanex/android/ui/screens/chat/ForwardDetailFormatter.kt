/*
 * Turns one failure entry into a single line: the destination id followed by its string value.
 */
package ir.ixtanex.android.ui.screens.chat

internal object ForwardDetailFormatter : (Map.Entry<Long, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<Long, String>): CharSequence =
        "گفتگوی ${entry.key}: ${entry.value}"
}
