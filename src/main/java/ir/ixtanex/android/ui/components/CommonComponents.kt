/*
 * Provides Compose building blocks for user media and status: badges, member tags, avatars with a
 * verified tick, and full-screen loading and error views. Relative media paths from the server are
 * joined to serverBase(), while values starting with "http" are used as given. Badge and tag
 * colors arrive as strings and fall back to a fixed blue when missing or unparsable.
 */
package ir.ixtanex.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.model.MemberTag

/** The server address from the base-URL setting; media paths are served under it. */
fun serverBase(): String = ApiClient.savedBaseUrl ?: "https://web.messenger.example/"

@Composable
fun VerifiedTick(size: Int = 16, modifier: Modifier = Modifier) {
    AsyncImage(
        model = "${serverBase()}assets/verified_tick.png",
        contentDescription = "تایید شده",
        modifier = modifier.size(size.dp)
    )
}

@Composable
fun GreenTick(size: Int = 16, modifier: Modifier = Modifier) {
    AsyncImage(
        model = "${serverBase()}assets/green_tick.png",
        contentDescription = "تیک سبز",
        modifier = modifier.size(size.dp)
    )
}

@Composable
fun BadgeView(
    name: String?,
    icon: String? = null,
    color: String? = null,
    modifier: Modifier = Modifier,
    photo: String? = null,
    display: String? = null
) {
    // An icon alone is not enough: with both name and photo blank, nothing is drawn.
    if (name.isNullOrBlank() && photo.isNullOrBlank()) return
    // parseColor throws on strings it cannot read, such as "bluish". The catch maps that to the
    // same blue used for a null color.
    val bg = try { Color(android.graphics.Color.parseColor(color ?: "#5B76F6")) } catch (_: Exception) { Color(0xFF5B76F6) }
    // Photo-only display mode renders just the circular image
    if (display == "photo" && !photo.isNullOrBlank()) {
        AsyncImage(
            model = if (photo.startsWith("http")) photo else "${serverBase()}$photo",
            contentDescription = name,
            modifier = modifier
                .size(18.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        return
    }
    Surface(modifier = modifier, shape = RoundedCornerShape(8.dp), color = bg) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!photo.isNullOrBlank()) {
                AsyncImage(
                    model = if (photo.startsWith("http")) photo else "${serverBase()}$photo",
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .size(14.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }

            Text(
                text = buildString {
                    append(icon?.trim().orEmpty())
                    if (!icon.isNullOrBlank()) append(" ")
                    append(name.orEmpty().trim())
                }.trim(),
                modifier = Modifier.padding(horizontal = 7.dp, vertical = 1.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
fun MemberTagView(tag: MemberTag?, modifier: Modifier = Modifier) {
    // A null tag also makes this check true, so tag!! below runs only on a non-null tag. Unlike
    // the other overload, a tag with only a photo is not shown.
    if (tag?.name.isNullOrBlank()) return
    MemberTagView(tag!!.name, tag.color, tag.photo, modifier)
}

@Composable
fun MemberTagView(
    name: String?,
    color: String? = null,
    photo: String? = null,
    modifier: Modifier = Modifier
) {
    if (name.isNullOrBlank() && photo.isNullOrBlank()) return
    val bg = try { Color(android.graphics.Color.parseColor(color ?: "#5B76F6")) } catch (_: Exception) { Color(0xFF5B76F6) }
    Surface(modifier = modifier, shape = RoundedCornerShape(8.dp), color = bg) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Show photo if available
            if (!photo.isNullOrBlank()) {
                AsyncImage(
                    model = if (photo.startsWith("http")) photo else "${serverBase()}$photo",
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .size(14.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            
            Text(
                text = name.orEmpty().trim(),
                modifier = Modifier.padding(horizontal = 7.dp, vertical = 1.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
fun UserAvatar(
    profile: String?,
    size: Int = 40,
    verified: Boolean = false
) {
    // A null profile uses the server's default image. Any other value is resolved like badge
    // photos.
    val url = when {
        profile == null -> "${serverBase()}profiles/default.png"
        profile.startsWith("http") -> profile
        else -> "${serverBase()}$profile"
    }
    
    Box(
        modifier = Modifier.size(size.dp),
        contentAlignment = Alignment.BottomEnd
    ) {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        
        if (verified) {
            VerifiedTick(
                size = (size * 0.4f).toInt().coerceAtLeast(12),
                modifier = Modifier.align(Alignment.BottomEnd)
            )
        }
    }
}

@Composable
fun LoadingView(modifier: Modifier = Modifier) {
    // Fills the space the caller gives it and centers an indeterminate spinner.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

@Composable
fun ErrorView(msg: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(msg, color = MaterialTheme.colorScheme.error)
        Spacer(modifier = Modifier.height(12.dp))
        Button(onClick = onRetry) { Text("تلاش مجدد") }
    }
}

@Composable
fun PersianText(text: String, modifier: Modifier = Modifier, style: androidx.compose.ui.text.TextStyle = androidx.compose.material3.LocalTextStyle.current) {
    Text(text = text, modifier = modifier, style = style)
}
