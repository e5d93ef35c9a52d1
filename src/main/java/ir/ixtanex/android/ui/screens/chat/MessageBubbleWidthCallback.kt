package ir.ixtanex.android.ui.screens.chat

import androidx.compose.ui.unit.IntSize

/**
 * Stores the measured bubble width in pixels.
 */
internal fun MessageBubbleWidthCallback(bubbleWidthPx: androidx.compose.runtime.MutableIntState) =
    { size: IntSize -> bubbleWidthPx.intValue = size.width }
