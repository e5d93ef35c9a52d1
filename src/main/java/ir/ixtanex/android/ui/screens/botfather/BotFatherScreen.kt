package ir.ixtanex.android.ui.screens.botfather

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.ErrorView
import ir.ixtanex.android.ui.components.LoadingView
import ir.ixtanex.android.ui.navigation.Route

/**
 * Opens the private chat with the bot account its route names (@botfather), in place of this
 * screen: a spinner while the chat is resolved, an error with a retry when it can't be.
 */
@Composable
fun BotFatherScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val repo = remember { IxtanexRepository(ctx) }
    var attempt by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }

    LaunchedEffect(attempt) {
        failed = false
        val gid = repo.startPvByUsername(Route.BotFather.path)
        if (gid != null) nav.navigate(Route.Chat.go(gid)) { popUpTo(Route.BotFather.path) { inclusive = true } }
        else failed = true
    }

    if (failed) ErrorView("ربات BotFather در دسترس نیست") { attempt++ } else LoadingView()
}
