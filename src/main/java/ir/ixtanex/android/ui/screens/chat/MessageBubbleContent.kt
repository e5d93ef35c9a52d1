/*
 * Draws the long-press popup for a chat message: a preview card with its action dropdown, and
 * below it a separate row of quick reactions. The caller owns showMenu. The dropdown's expanded
 * flag reads it, and every menu item, every reaction and the dismiss request set it to false.
 * MessageBubbleContent only lays out the two surfaces. It hands the action callbacks to
 * MessageBubbleCardContent and onReact only to MessageBubbleReactionBar. The card picks its body
 * from the message type, and edit and delete are offered only when isMe is true.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixtanex.android.R
import ir.ixtanex.android.data.model.Message

/**
 * Bubble content including long-press context menu.
 */
@Composable
internal fun MessageBubbleContent(
    message: Message,
    isMe: Boolean,
    showMenu: MutableState<Boolean>,
    context: android.content.Context,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onPin: () -> Unit,
    onReport: () -> Unit,
    onReact: (String) -> Unit
) {
    // The 6 dp padding surrounds both surfaces, which are stacked vertically: the card first, then
    // the reaction bar.
    Column(modifier = Modifier.padding(6.dp)) {
        // The card is held between 110 and 168 dp wide whatever the body is. A one-word text still
        // gets a 110 dp card, and an image or file view can never exceed 168 dp.
        Surface(
            modifier = Modifier.widthIn(min = 110.dp, max = 168.dp),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 8.dp
        ) {
            // onReact is deliberately not passed here. The card only handles the menu actions, and
            // reactions come solely from the bar below.
            MessageBubbleCardContent(
                message = message,
                isMe = isMe,
                showMenu = showMenu,
                context = context,
                onReply = onReply,
                onForward = onForward,
                onEdit = onEdit,
                onDelete = onDelete,
                onPin = onPin,
                onReport = onReport
            )
        }

        // This fixed 6 dp gap is what separates the card from the reaction bar, since the two
        // surfaces have no other spacing.
        Spacer(modifier = Modifier.height(6.dp))

        // This surface has no width constraint, so it wraps its four emoji cells and may be
        // narrower or wider than the card above.
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 8.dp
        ) {
            // showMenu is passed in so that picking a reaction also clears the menu flag, just as
            // a menu action does.
            MessageBubbleReactionBar(
                message = message,
                onReact = onReact,
                showMenu = showMenu
            )
        }
    }

}

/**
 * Renders the optional reply and forward header lines, then the type-specific body, and finally
 * the action dropdown. The dropdown sits inside the same Box so it is positioned relative to the
 * card content.
 */
@Composable
private fun MessageBubbleCardContent(
    message: Message,
    isMe: Boolean,
    showMenu: MutableState<Boolean>,
    context: android.content.Context,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onPin: () -> Unit,
    onReport: () -> Unit
) {
    // The Box is the anchor for the DropdownMenu. The menu is placed against this box and then
    // moved 56 dp upward by its offset.
    Box {
        Column {
            // The reply header needs both a text message type and a non-null replyTo. A media
            // message that is a reply shows no header. If replyTo is set but replying is null,
            // only the icon is drawn.
            if (message.messageType == "text" && message.replyTo != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_reply),
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp)
                            .padding(end = 4.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // When the replied-to content is null, a fixed label is shown in its place.
                    // The whole line is cut to one line with an ellipsis at 10 sp.
                    message.replying?.let {
                        Text(
                            "در پاسخ به ${it.from.fullName}: ${it.content ?: "پیام"}",
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 10.sp,
                                lineHeight = 12.sp
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // The forward header is checked for every message type. If a message is both a reply
            // and forwarded, the reply line comes first and the forward line second.
            if (message.forwarding != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_device_conference),
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp)
                            .padding(end = 4.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Only the original sender's full name is shown here, on one ellipsized line,
                    // with the same small style as the reply header.
                    Text(
                        "فرواردشده: ${message.forwarding.from.fullName}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp,
                            lineHeight = 12.sp
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // The when has no else branch, so any messageType other than these six exact lowercase
            // strings leaves the card with only its headers and no body.
            when (message.messageType) {
                "image" -> MessageImage(message = message)
                "video" -> MessageVideo(message = message, context = context)
                "audio" -> MessageAudioPlayer(message = message, context = context)
                "file" -> MessageFile(message = message, context = context)
                "sticker" -> MessageSticker(message = message)
                "text" -> MessageTextContent(message = message)
            }
        }

        // Context menu
        DropdownMenu(
            expanded = showMenu.value,
            onDismissRequest = { showMenu.value = false },
            offset = DpOffset(0.dp, (-56).dp)
        ) {
            // Each item clears showMenu before calling its callback. The menu is closed even if
            // the callback opens a dialog or navigates away.
            DropdownMenuItem(
                text = { Text("پاسخ") },
                onClick = {
                    showMenu.value = false
                    onReply()
                },
                leadingIcon = {
                    Icon(
                        painterResource(R.drawable.ic_reply),
                        null
                    )
                }
            )
            // Forward reuses the icon shown on the forwarded header line, so the menu item matches
            // that header.
            DropdownMenuItem(
                text = { Text("فوروارد") },
                onClick = {
                    showMenu.value = false
                    onForward()
                },
                leadingIcon = {
                    Icon(
                        painterResource(R.drawable.ic_device_conference),
                        null
                    )
                }
            )
            // The pin and report icons are fixed at 20 dp. The reply, forward, edit and delete
            // icons keep their default size.
            DropdownMenuItem(
                text = { Text("سنجاق") },
                onClick = {
                    showMenu.value = false
                    onPin()
                },
                leadingIcon = {
                    Icon(
                        painterResource(R.drawable.ic_pin),
                        null,
                        modifier = Modifier.size(20.dp)
                    )
                }
            )
            // Report is drawn in the theme's error color for both the label and the icon, marking
            // it apart from the neutral actions.
            DropdownMenuItem(
                text = { Text("گزارش", color = MaterialTheme.colorScheme.error) },
                onClick = {
                    showMenu.value = false
                    onReport()
                },
                leadingIcon = {
                    Icon(
                        painterResource(R.drawable.ic_flag),
                        null,
                        tint = MaterialTheme.colorScheme.error,
                        modifier = Modifier.size(20.dp)
                    )
                }
            )
            // Everyone gets reply, forward, pin and report. Only the sender also sees edit and
            // delete, which makes six items instead of four.
            if (isMe) {
                DropdownMenuItem(
                    text = { Text("ویرایش") },
                    onClick = {
                        showMenu.value = false
                        onEdit()
                    },
                    leadingIcon = {
                        Icon(
                            painterResource(R.drawable.ic_edit),
                            null
                        )
                    }
                )
                // Delete uses the error color, like report, but leaves its icon at the default
                // size.
                DropdownMenuItem(
                    text = { Text("حذف", color = MaterialTheme.colorScheme.error) },
                    onClick = {
                        showMenu.value = false
                        onDelete()
                    },
                    leadingIcon = {
                        Icon(
                            painterResource(R.drawable.ic_delete),
                            null,
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                )
            }
        }
    }
}

/**
 * Draws a fixed row of emoji. Tapping one clears showMenu and passes that exact emoji string to
 * onReact.
 */
@Composable
private fun MessageBubbleReactionBar(
    message: Message,
    onReact: (String) -> Unit,
    showMenu: MutableState<Boolean>
) {
    // The cells are spaced 6 dp apart inside a 6 dp by 4 dp padded row. Every cell is at least 32
    // dp square.
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The list and its order are fixed. For example, tapping the second cell sends "❤️".
        // Because clickable comes after defaultMinSize and before padding, the whole 32 dp cell,
        // padding included, responds to taps.
        listOf("👍", "❤️", "😂", "🔥").forEach { emoji ->
            Text(
                text = emoji,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .defaultMinSize(minWidth = 32.dp, minHeight = 32.dp)
                    .clickable {
                        // The flag is cleared before onReact, matching the order the menu items
                        // use.
                        showMenu.value = false
                        onReact(emoji)
                    }
                    .padding(6.dp),
                textAlign = TextAlign.Center
            )
        }
    }
}
