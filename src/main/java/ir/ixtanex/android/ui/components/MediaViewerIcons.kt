package ir.ixtanex.android.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared icon content for the media viewer's close and download buttons.
 */
object MediaViewerIcons {
    /**
     * Held in a val, so each caller reuses this one lambda instance. Its null contentDescription
     * gives accessibility services no label to read.
     */
    internal val imageCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = Color.White
        )
    }

    /**
     * Differs from videoDownloadIcon only in the description, which names an image rather than a
     * video.
     */
    internal val imageDownloadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "دانلود تصویر",
            tint = Color.White
        )
    }

    /**
     * Same content as imageCloseIcon, but a separate instance.
     */
    internal val videoCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = Color.White
        )
    }

    internal val videoDownloadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "دانلود ویدیو",
            tint = Color.White
        )
    }
}
