/*
 * Pops entries above id 0 but keeps that entry, and reuses a matching top destination.
 */
package ir.ixtanex.android

import androidx.navigation.NavOptionsBuilder

private val queuePendingAndGoLoginOptions: NavOptionsBuilder.() -> Unit = {
        popUpTo(0) { inclusive = false }
        launchSingleTop = true
    }
