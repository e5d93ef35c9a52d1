/*
 * Renders one keyboard button's text as a single-line label that ends in an ellipsis when the text
 * is wider than the space it is given.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import ir.ixtanex.android.data.model.KeyboardButton

internal class KeyboardButtonLabel(
    private val button: KeyboardButton,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) = Text(
        text = button.text,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
