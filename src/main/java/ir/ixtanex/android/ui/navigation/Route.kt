/*
 * Lists the navigation destinations as path patterns with brace placeholders; those taking
 * arguments add go, which fills the placeholders into a concrete path.
 */
package ir.ixtanex.android.ui.navigation

import android.net.Uri

sealed class Route(val path: String) {
    data object Login : Route("login")
    data object Register : Route("register")
    data object Home : Route("home")
    data object Chat : Route("chat/{groupId}") {
        fun go(id: Long) = "chat/$id"
    }
    data object Settings : Route("settings")
    data object GroupInfo : Route("group_info/{groupId}") {
        fun go(id: Long) = "group_info/$id"
    }
    data object GroupSettings : Route("group_settings/{groupId}") {
        fun go(id: Long) = "group_settings/$id"
    }
    data object BotFather : Route("botfather")
    data object CreateGroup : Route("create_group")
    data object Share : Route("share")
    /**
     * go drops the callId query when it is null or 0, so go(5, "a") gives "call/5/a" and go(5,
     * "a", 9) gives "call/5/a?callId=9".
     */
    data object Call : Route("call/{groupId}/{type}?callId={callId}") {
        fun go(gid: Long, type: String, callId: Long? = null): String =
            if (callId != null && callId != 0L) "call/$gid/$type?callId=$callId" else "call/$gid/$type"
    }
    data object Profile : Route("profile")
    /**
     * A null username becomes empty and the text is Uri-encoded, so go() yields
     * "group_preview?username=&groupId=0".
     */
    data object GroupPreview : Route("group_preview?username={username}&groupId={groupId}") {
        fun go(username: String? = null, groupId: Long = 0L): String =
            "group_preview?username=${Uri.encode(username ?: "")}&groupId=${groupId}"
    }
}
