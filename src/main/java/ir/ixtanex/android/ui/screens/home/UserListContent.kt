/*
 * Emits one lazy-list row per user in userResults, for use as a LazyListScope content lambda. Each
 * row shows a display name with optional verification, official and badge marks, the @username and
 * a circular avatar, followed by an inset divider. Tapping a row passes the scope, repository,
 * user and onChat to userClickAction.
 */
package ir.ixtanex.android.ui.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ir.ixtanex.android.data.model.User
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.BadgeView
import ir.ixtanex.android.ui.components.GreenTick
import ir.ixtanex.android.ui.components.VerifiedTick
import ir.ixtanex.android.ui.components.serverBase
import kotlinx.coroutines.CoroutineScope

/** Content for the user results list. */
internal class UserListContent(
    private val userResults: MutableState<List<User>>,
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val onChat: (Long) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Reads the state once, so the key lambda and every item body index into the same list
        // instance during this pass.
        val results = userResults.value
        // Each row's key comes from userKeySelector applied to that user, not from its position.
        listScope.items(results.size, key = { userKeySelector(results[it]) }) { i ->
            val u = results[i]
            // For the avatar, a profile starting with "http" is used as-is, any other value is
            // appended to serverBase(), and a null profile falls back to the default image; for
            // example, "a.png" becomes serverBase() followed by "a.png".
            ListItem(
                headlineContent = {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Uses the username whenever fullname is null, empty or only whitespace.
                        Text(
                            text = u.fullname?.takeIf { it.isNotBlank() } ?: u.username,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // Only the exact value 1 shows the tick; any other value shows nothing.
                        if (u.isVerified == 1) VerifiedTick(14)
                        if (u.isOfficial == 1) GreenTick(14)
                        // Shows a badge when either the name or the photo is non-blank; icon,
                        // color and display are passed along but are not checked.
                        if (!u.badgeName.isNullOrBlank() || !u.badgePhoto.isNullOrBlank())
                            BadgeView(u.badgeName, u.badgeIcon, u.badgeColor, photo = u.badgePhoto, display = u.badgeDisplay)
                    }
                },
                supportingContent = {
                    Text("@${u.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                leadingContent = {
                    val imageUrl = u.profile?.let { if (it.startsWith("http")) it else "${serverBase()}$it" } ?: "${serverBase()}profiles/default.png"
                    AsyncImage(
                        model = imageUrl, contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(40.dp).clip(CircleShape)
                    )
                },
                modifier = Modifier.clickable { userClickAction(scope, repo, u, onChat) }
            )
            // The divider starts 72dp from the left and uses outlineVariant at 30% alpha.
            HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(0.3f))
        }
    }
}
