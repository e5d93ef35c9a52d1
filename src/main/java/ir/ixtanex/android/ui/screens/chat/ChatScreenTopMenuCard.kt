/*
 * Draws the chat top menu as an elevated rounded card and passes its peer id and six shared
 * MutableState holders straight to ChatScreenTopMenuContent, which builds the card's contents. The
 * card keeps no state of its own; the holders belong to the caller, so any write to them is seen
 * by the caller's screen.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Top menu body shown inside AnimatedVisibility. */
internal class ChatScreenTopMenuCard(
    private val otherId: Long,
    private val blockable: MutableState<Boolean>,
    private val blockBusy: MutableState<Boolean>,
    private val blockedByMe: MutableState<Boolean>,
    private val topMenu: MutableState<Boolean>,
    private val showBlockConfirm: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedVisibilityScope) {
        val menuShape = RoundedCornerShape(16.dp)
        val surfaceColor = MaterialTheme.colorScheme.surface
        // Only the top and end are padded, so the card sits 70 dp down and 10 dp in from the end
        // edge; widthIn sets a 168 dp minimum but no maximum.
        Surface(
            modifier =
                Modifier
                    .padding(start = 0.dp, top = 70.dp, end = 10.dp, bottom = 0.dp)
                    .widthIn(min = 168.dp),
            shape = menuShape,
            color = surfaceColor,
            tonalElevation = 6.dp,
            shadowElevation = 12.dp,
        ) {
            // This builds a ChatScreenTopMenuContent object, and the trailing () calls it as a
            // composable, the same callable-class pattern this card uses.
            ChatScreenTopMenuContent(
                otherId = otherId,
                blockable = blockable,
                blockBusy = blockBusy,
                blockedByMe = blockedByMe,
                topMenu = topMenu,
                showBlockConfirm = showBlockConfirm,
                showDeleteConfirm = showDeleteConfirm,
            )()
        }
    }
}
