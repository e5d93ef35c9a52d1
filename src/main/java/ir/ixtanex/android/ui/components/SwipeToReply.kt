/*
 * Lets the user drag the wrapped content to the right to trigger a reply. A horizontal drag moves
 * the content by an animated offset, while a reply icon behind it fades in as that offset grows.
 * On release, a haptic pulse and the reply callback fire if the offset passed the threshold or the
 * rightward release speed was over 800. In either case the content then slides back to zero over
 * 220 ms.
 */
package ir.ixtanex.android.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun SwipeToReply(
    onReply: () -> Unit,
    modifier: Modifier = Modifier,
    threshold: Float = 80f,
    content: @Composable () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Shared by both children: the drag handler writes it, and the icon's alpha and the content's
    // offset read it.
    val offsetX = remember { Animatable(0f) }
    var isDragging by remember { mutableStateOf(false) }
    // The gesture block below starts once, so it reads the latest callback and threshold through these.
    val currentOnReply by rememberUpdatedState(onReply)
    val currentThreshold by rememberUpdatedState(threshold)

    // The icon alpha is offset over threshold, clamped to 0..1; with threshold 80, a 40 px drag
    // gives half opacity and 80 px or more gives full opacity.
    Box(modifier = modifier) {
        // Reply hint icon
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp)
                .alpha((offsetX.value / threshold).coerceIn(0f, 1f)),
        ) {
            Icon(
                Icons.Default.Reply,
                contentDescription = "پاسخ",
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(Unit) {
                    // Created once for the gesture block; onHorizontalDrag feeds it each position
                    // so that onDragEnd can read the horizontal velocity in px per second.
                    val velocityTracker = VelocityTracker()
                    // Each drag delta is added to the offset and clamped to 0..threshold×1.6, so
                    // leftward drags stop at zero and a threshold of 80 caps the movement at 128
                    // px. Consuming the change keeps it from being handled again higher up.
                    detectHorizontalDragGestures(
                        onDragStart = { isDragging = true },
                        onDragEnd = {
                            isDragging = false
                            val v = velocityTracker.calculateVelocity().x
                            scope.launch {
                                // Either condition is enough, so a quick 30 px flick at 1000 px/s
                                // replies even though it is below a threshold of 80.
                                if (offsetX.value > currentThreshold || v > 800f) {
                                    haptic.performHapticFeedback(
                                        HapticFeedbackType.LongPress
                                    )
                                    currentOnReply()
                                }
                                // This runs after the reply check in the same coroutine, so the
                                // content returns to rest whether or not a reply fired.
                                offsetX.animateTo(0f, tween(220))
                            }
                        },
                        onDragCancel = {
                            isDragging = false
                            scope.launch { offsetX.animateTo(0f, tween(220)) }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            velocityTracker.addPosition(change.uptimeMillis, change.position)
                            val newOffset = (offsetX.value + dragAmount).coerceIn(0f, currentThreshold * 1.6f)
                            scope.launch { offsetX.snapTo(newOffset) }
                            change.consume()
                        },
                    )
                },
        ) {
            content()
        }
    }
}
