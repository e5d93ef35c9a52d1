package ir.ixtanex.android.ui.components

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import ir.ixtanex.android.utils.MediaDownloader

/** Full-screen image viewer with close and download buttons. */
@Composable
fun ImageViewerDialog(url: String, onDismiss: () -> Unit) {
    MediaViewer(url, onDismiss, MediaViewerIcons.imageCloseIcon, MediaViewerIcons.imageDownloadIcon) {
        AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
    }
}

/** Full-screen video player with close and download buttons. */
@Composable
fun VideoViewerDialog(url: String, onDismiss: () -> Unit) {
    MediaViewer(url, onDismiss, MediaViewerIcons.videoCloseIcon, MediaViewerIcons.videoDownloadIcon) {
        AndroidView(
            factory = { ctx -> VideoView(ctx).apply { setVideoURI(Uri.parse(url)); setOnPreparedListener { it.start() } } },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.stopPlayback() },
        )
    }
}

@Composable
private fun MediaViewer(
    url: String,
    onDismiss: () -> Unit,
    closeIcon: @Composable () -> Unit,
    downloadIcon: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            content()
            Row(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                IconButton(onClick = { MediaDownloader.download(ctx, url) }, content = downloadIcon)
                IconButton(onClick = onDismiss, content = closeIcon)
            }
        }
    }
}
