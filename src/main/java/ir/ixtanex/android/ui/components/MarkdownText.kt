/*
 * Turns raw chat message text into a styled, tappable AnnotatedString and routes taps on it to
 * in-app or external handlers. Building runs as a chain of layers: labeled links, then group
 * links, then mentions, then bare URLs, then bold, then italic. Each layer splits its input at its
 * own matches, styles those matches, and passes the gaps between them to the next layer. Matched
 * spans carry string annotations under the TAG_ constants, which MessageContent's tap handler
 * reads back. Tapped URLs go through parseIxtanexUrl first, and only links it rejects are opened
 * as ordinary URLs.
 */
package ir.ixtanex.android.ui.components

import android.net.Uri
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/**
 * buildMessageAnnotatedString reads group 1 of each match as the visible label and group 2 as the
 * link target.
 */
private val labeledLinkPattern = Regex("")

/**
 * Annotation tags shared by the builders and the tap handler: URL items hold a full URL, GROUP
 * items hold a numeric id as text, and MENTION items hold a username without the leading @.
 */
private const val TAG_URL = "URL"
private const val TAG_GROUP = "GROUP"
private const val TAG_MENTION = "MENTION"

/** Check if a URL is an internal link that should be handled in-app. */
fun isIxtanexInternalLink(url: String): Boolean {
    // The check is a case-insensitive substring test, so the host name counts wherever it appears
    // in the string, including in a path or query.
    return url.lowercase().contains("web.messenger.example")
}

/**
 * Parse an internal URL into a IxtanexUrlAction for in-app routing.
 */
fun parseIxtanexUrl(url: String): IxtanexUrlAction? {
    // Any exception thrown while parsing makes the whole call return null, so the tap handler then
    // treats the link as an external URL.
    return try {
        val link = url.trim().trimEnd(*charArrayOf())
        val uri = Uri.parse(link)
        val host = uri.host ?: ""
        if (host != "web.messenger.example" && host != "www.web.messenger.example" && !link.contains("messenger://")) {
            return null
        }
        val pathSegments = (uri.path ?: "").trim(*charArrayOf()).split(*charArrayOf())
        val lastSegment = pathSegments.lastOrNull() ?: ""

        // Mention-style link check on the last path segment or the whole link
        val isMention = lastSegment == "" || lastSegment == "" ||
                link.contains("") || link.contains("")
        // A link counts as a group link by its last path segment, or by the group text appearing
        // anywhere in the link.
        val isGroup = lastSegment == "group" || lastSegment == "group.php" ||
                link.contains("group?") || link.contains("group.php")
        // The parsed query parameter comes first, and a regex over the raw link is the fallback.
        // For example, "chat?group_id=42" gives 42, while a non-numeric value gives null.
        val groupId = uri.getQueryParameter("group_id")?.toLongOrNull()
            ?: Regex("""group_id=(\d+)""").find(link)?.groupValues?.getOrNull(1)?.toLongOrNull()
        // Token sources are tried in this order: the token parameter, the invite_token parameter,
        // a token= regex on the raw text, and finally the last path segment of a join path.
        val token = uri.getQueryParameter("token")
            ?: uri.getQueryParameter("invite_token")
            ?: Regex("""[?&]token=([A-Za-z0-9_-]+)""").find(link)?.groupValues?.getOrNull(1)
            ?: run {
                // Handle /join/TOKEN path: extract token from last path segment
                if (uri.path?.contains("join") == true || link.contains("/join/")) {
                    val last = uri.lastPathSegment?.trim()?.trimEnd(*charArrayOf())
                    // A path token is taken only when it has at least 6 characters and is not the
                    // word join. For example, /join/ab12cd gives "ab12cd", but /join/abc gives
                    // null.
                    if (last != null && !last.isBlank() && last.length >= 6 && last != "join" && last != "") last else null
                } else null
            }
        // Percent-escapes are decoded, so "%40alice" becomes "@alice". The leading @ is then
        // removed by cleanUsername.
        val username = uri.getQueryParameter("username")?.let { Uri.decode(it) }
            ?: Regex("""username=([^&\s]+)""").find(link)?.groupValues?.getOrNull(1)?.let { Uri.decode(it) }

        // Extract numeric user_id for start_pv?user_id=N (no username available)
        val userId = uri.getQueryParameter("user_id")?.toLongOrNull()
            ?: uri.getQueryParameter("userId")?.toLongOrNull()

        val cleanUsername = username?.removePrefix("@")?.trimEnd(*charArrayOf())

        // The first matching branch wins, so order decides the result. A join link with both a
        // token and a username gives Join. A start_pv link with both username and user_id gives
        // StartPv. A user id of 0 never starts a chat. The contains checks look at the whole link,
        // so "join" or "chat" anywhere in the link qualifies.
        when {
            // Token present → join flow (covers /join/TOKEN and /join/?token=TOKEN)
            token != null && (uri.path?.contains("join") == true || link.contains("join")) ->
                IxtanexUrlAction.Join(token)
            // Mention-style link with username → Mention
            cleanUsername != null && isMention ->
                IxtanexUrlAction.Mention(cleanUsername)
            // group link with username → group preview by username
            cleanUsername != null && isGroup ->
                IxtanexUrlAction.GroupPreview(cleanUsername)
            // group link with group_id → group preview by id
            groupId != null && isGroup ->
                IxtanexUrlAction.GroupPreview(groupId = groupId)
            // start_pv?username=X
            cleanUsername != null && link.contains("start_pv") ->
                IxtanexUrlAction.StartPv(cleanUsername)
            // start_pv?user_id=N
            userId != null && userId != 0L && link.contains("start_pv") ->
                IxtanexUrlAction.StartPvById(userId)
            // /chat?group_id=X → open chat
            groupId != null && (uri.path?.contains("chat") == true || link.contains("chat")) -> IxtanexUrlAction.Chat(groupId)
            // group_id alone → open chat
            groupId != null && link.contains("group_id") -> IxtanexUrlAction.Chat(groupId)
            // invite link → open chat
            groupId != null && link.contains("invite") -> IxtanexUrlAction.Chat(groupId)
            // join token
            token != null -> IxtanexUrlAction.Join(token)
            else -> null
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Shows a message and turns taps on annotated spans into callbacks. All handlers are optional, and
 * a missing handler means the tap does nothing, except for external URLs, which fall back to the
 * platform URI handler.
 */
@Composable
fun MessageContent(
    text: String,
    modifier: Modifier = Modifier,
    onMentionClick: ((String) -> Unit)? = null,
    onGroupClick: ((Long) -> Unit)? = null,
    onUrlClick: ((String) -> Unit)? = null,
    onIxtanexLink: ((IxtanexUrlAction) -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    color: Color = Color.Unspecified
) {
    val uriHandler = LocalUriHandler.current
    val linkColor = MaterialTheme.colorScheme.primary
    // The annotated string is rebuilt only when the text or the theme's primary color changes.
    val annotated = remember(text, linkColor) { buildMessageAnnotatedString(text, linkColor) }
    // Holds the latest layout written by onTextLayout. Taps that arrive before the first layout
    // are ignored, because the offset cannot be resolved without it.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }

    // Keying pointerInput on the string and every callback restarts gesture detection when any of
    // them changes, so the tap lambda never runs with stale handlers.
    val tapModifier = modifier.pointerInput(annotated, onLongPress, onMentionClick, onGroupClick, onUrlClick, onIxtanexLink) {
        detectTapGestures(
            onLongPress = { onLongPress?.invoke() },
            onTap = { tapOffset ->
                val res = layoutResult.value ?: return@detectTapGestures
                val offset = res.getOffsetForPosition(tapOffset)
                val urlAnn = annotated.getStringAnnotations(TAG_URL, offset, offset).firstOrNull()
                if (urlAnn != null) {
                    var urlText = urlAnn.item
                    // Internal links go only to onIxtanexLink. When that handler is missing they
                    // are dropped rather than opened externally. Other links go to onUrlClick, or
                    // else to the system handler, whose failures are swallowed.
                    val ixtanexAction = parseIxtanexUrl(urlText)
                    if (ixtanexAction != null && onIxtanexLink != null) {
                        onIxtanexLink(ixtanexAction)
                    } else if (ixtanexAction != null) {
                        // Internal link without a handler: ignore the tap
                    } else if (onUrlClick != null) {
                        onUrlClick(urlText)
                    } else try {
                        uriHandler.openUri(urlText)
                    } catch (e: Exception) {}
                    return@detectTapGestures
                }
                val mentionAnn = annotated.getStringAnnotations(TAG_MENTION, offset, offset).firstOrNull()
                if (mentionAnn != null) {
                    onMentionClick?.invoke(mentionAnn.item)
                    return@detectTapGestures
                }
                val groupAnn = annotated.getStringAnnotations(TAG_GROUP, offset, offset).firstOrNull()
                if (groupAnn != null) {
                    // A group annotation whose item is not numeric is ignored.
                    val groupId = groupAnn.item.toLongOrNull()
                    if (groupId != null) {
                        onGroupClick?.invoke(groupId)
                    }
                }
            }
        )
    }

    // The font size is fixed at 15sp whatever the theme's bodyMedium size is.
    val textStyle = MaterialTheme.typography.bodyMedium.copy(color = color, fontSize = 15.sp)
    BasicText(
        text = annotated,
        modifier = tapModifier,
        style = textStyle,
        onTextLayout = { layoutResult.value = it }
    )
}

/**
 * Labeled links are cut out first. Their labels get only bold and italic handling, while all text
 * before, between and after them continues down the chain through appendGroupLinks.
 */
fun buildMessageAnnotatedString(text: String, linkColor: Color): AnnotatedString {
    return buildAnnotatedString {
        val matches = labeledLinkPattern.findAll(text).toList()
        if (matches.isEmpty()) {
            appendGroupLinks(text, linkColor)
        } else {
            var lastEnd = 0
            matches.forEach { match ->
                if (match.range.first > lastEnd) {
                    val before = text.substring(lastEnd, match.range.first)
                    if (before.isNotEmpty()) appendGroupLinks(before, linkColor)
                }
                val label = match.groupValues[1]
                var rawUrl = match.groupValues[2]
                // Characters are collected from the end in reverse, and reversed() restores their
                // order. For example, target "site/x)." gives trailingPunct ")." and rawUrl
                // "site/x".
                val trailingPunct = buildString {
                    while (rawUrl.isNotEmpty() && rawUrl.last() in ".,;:!?)]}»\"'") {
                        append(rawUrl.last())
                        rawUrl = rawUrl.dropLast(1)
                    }
                }.reversed()
                // When the target was nothing but punctuation, the whole match is kept as plain
                // text with no link.
                if (rawUrl.isEmpty()) {
                    append(match.value)
                } else {
                val urlForTap = if (rawUrl.startsWith("http")) rawUrl else "http://$rawUrl"
                pushStringAnnotation(TAG_URL, urlForTap)
                withStyle(
                    SpanStyle(
                        color = linkColor,
                        fontWeight = FontWeight.SemiBold,
                        textDecoration = TextDecoration.Underline
                    )
                ) {
                    appendWithMarkdownFallback(label, linkColor)
                }
                pop()
                // The stripped punctuation is appended after pop(), so it sits outside the link
                // style and annotation and does not open the link when tapped.
                if (trailingPunct.isNotEmpty()) {
                    append(trailingPunct)
                }
                }
                // range.last is inclusive, so adding 1 gives the exclusive index where the next
                // gap starts.
                lastEnd = match.range.last + 1
            }
            if (lastEnd < text.length) {
                val after = text.substring(lastEnd)
                if (after.isNotEmpty()) appendGroupLinks(after, linkColor)
            }
        }
    }
}

/**
 * Replaces "[name](chat?group_id=N)" with the underlined name and a GROUP annotation holding N.
 * For example, "[Team](chat?group_id=7)" shows "Team" and stores "7". The name cannot contain ']'
 * and N must be digits, so other forms stay plain text.
 */
private fun AnnotatedString.Builder.appendGroupLinks(segment: String, linkColor: Color) {
    val groupPattern = Regex("""\[([^\]]+)]\(chat\?group_id=(\d+)\)""")
    var lastEnd = 0
    groupPattern.findAll(segment).toList().forEach { m ->
        if (m.range.first > lastEnd) {
            val before = segment.substring(lastEnd, m.range.first)
            // Text outside group links is passed on to mention handling.
            if (before.isNotEmpty()) appendInlineContent(before, linkColor)
        }
        val name = m.groupValues[1]
        val groupId = m.groupValues[2]
        pushStringAnnotation(TAG_GROUP, groupId)
        withStyle(
            SpanStyle(
                color = linkColor,
                fontWeight = FontWeight.Medium,
                textDecoration = TextDecoration.Underline
            )
        ) { append(name) }
        pop()
        lastEnd = m.range.last + 1
    }
    if (lastEnd < segment.length) {
        val after = segment.substring(lastEnd)
        if (after.isNotEmpty()) appendInlineContent(after, linkColor)
    }
}

// Handle mentions, then raw URLs and markdown in the text between them
private fun AnnotatedString.Builder.appendInlineContent(segment: String, linkColor: Color) {
    // Group 1 of each match is taken as the username.
    val mentionPattern = Regex("")
    var lastEnd = 0
    val matches = mentionPattern.findAll(segment).toList().filter { mm ->
        val u = mm.groupValues[1]
        // Only usernames of 4 to 20 characters count as mentions
        if (u.length < 4 || u.length > 20) return@filter false
        // Check it's not preceded by a word char
        if (mm.range.first > 0 && (segment[mm.range.first - 1].isLetterOrDigit() || segment[mm.range.first - 1] == '_')) return@filter false
        // A match survives only if its username is 4 to 20 characters long and the character just
        // before the match is not a letter, digit or underscore. isLetterOrDigit also accepts
        // non-Latin letters.
        true
    }

    if (matches.isEmpty()) {
        appendWithUrlsAndMarkdown(segment, linkColor)
        return
    }

    matches.forEach { m ->
        // Process preceding text with URL + markdown
        if (m.range.first > lastEnd) {
            val before = segment.substring(lastEnd, m.range.first)
            if (before.isNotEmpty()) {
                appendWithUrlsAndMarkdown(before, linkColor)
            }
        }

        val username = m.groupValues[1]
        // The annotation holds the bare username, and the displayed text is always rebuilt as "@"
        // plus the username, whatever the source text looked like.
        pushStringAnnotation(TAG_MENTION, username)
        withStyle(
            SpanStyle(
                color = linkColor,
                fontWeight = FontWeight.Medium
            )
        ) { append("@$username") }
        pop()
        lastEnd = m.range.last + 1
    }
    if (lastEnd < segment.length) {
        appendWithUrlsAndMarkdown(segment.substring(lastEnd), linkColor)
    }
}

// Handle raw URLs (not already processed as labeled links) then markdown formatting
private fun AnnotatedString.Builder.appendWithUrlsAndMarkdown(text: String, linkColor: Color) {
    // Bare URLs are detected only in text that no earlier layer has claimed.
    val urlPattern = Regex("")
    val urlMatches = urlPattern.findAll(text).toList()
    if (urlMatches.isEmpty()) {
        appendWithMarkdownFallback(text, linkColor)
        return
    }

    var lastEnd = 0
    urlMatches.forEach { m ->
        if (m.range.first > lastEnd) {
            val before = text.substring(lastEnd, m.range.first)
            if (before.isNotEmpty()) appendWithMarkdownFallback(before, linkColor)
        }

        val rawUrl = m.value
        // URL may contain trailing punctuation or closing brackets
        // Strip trailing punctuations but keep them for display
        val trailingPunct = buildString {
            var u = rawUrl
            // This trailing set is wider than the one for labeled links: it also strips the Arabic
            // comma, semicolon and question mark.
            while (u.isNotEmpty() && u.last() in ".,;:!?)]}»\"'،؛؟") {
                append(u.last())
                u = u.dropLast(1)
            }
        }.reversed()
        // Removing as many characters as were stripped leaves the URL without its trailing
        // punctuation.
        val cleanUrl = rawUrl.dropLast(trailingPunct.length)

        pushStringAnnotation(TAG_URL, if (cleanUrl.startsWith("http")) cleanUrl else "http://$cleanUrl")
        withStyle(
            SpanStyle(
                color = linkColor,
                textDecoration = TextDecoration.Underline
            )
        ) { append(cleanUrl) }
        pop()
        if (trailingPunct.isNotEmpty()) append(trailingPunct)
        lastEnd = m.range.last + 1
    }
    if (lastEnd < text.length) {
        appendWithMarkdownFallback(text.substring(lastEnd), linkColor)
    }
}

/**
 * Bold spans wrap their inner text, which still goes through italic handling, so italics can sit
 * inside bold.
 */
private fun AnnotatedString.Builder.appendWithMarkdownFallback(text: String, linkColor: Color) {
    val boldPattern = Regex("")
    var lastEnd = 0
    val boldMatches = boldPattern.findAll(text).toList()
    if (boldMatches.isEmpty()) {
        appendWithItalic(text, linkColor)
        return
    }
    boldMatches.forEach { m ->
        if (m.range.first > lastEnd) appendWithItalic(text.substring(lastEnd, m.range.first), linkColor)
        val inner = m.groupValues[1]
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            // insideBold matters because the italic span sets its own weight, and Normal there
            // would override the outer Bold.
            appendWithItalic(inner, linkColor, insideBold = true)
        }
        lastEnd = m.range.last + 1
    }
    if (lastEnd < text.length) appendWithItalic(text.substring(lastEnd), linkColor)
}

/**
 * Last layer of the chain: whatever is left is appended as text, with italic applied where the
 * pattern matches.
 */
private fun AnnotatedString.Builder.appendWithItalic(text: String, linkColor: Color, insideBold: Boolean = false) {
    val italicPattern = Regex("")
    var last = 0
    val matches = italicPattern.findAll(text).toList()
    if (matches.isEmpty()) {
        append(text)
        return
    }
    matches.forEach { m ->
        if (m.range.first > last) append(text.substring(last, m.range.first))
        val inner = m.groupValues[1]
        // When the inner text is blank, the full match, markers included, is kept verbatim instead
        // of producing an empty italic span.
        if (inner.isNotBlank()) {
            withStyle(
                SpanStyle(
                    fontStyle = FontStyle.Italic,
                    fontWeight = if (insideBold) FontWeight.Bold else FontWeight.Normal
                )
            ) {
                append(inner)
            }
        } else {
            append(m.value)
        }
        last = m.range.last + 1
    }
    if (last < text.length) append(text.substring(last))
}
