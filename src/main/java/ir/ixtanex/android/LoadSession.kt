package ir.ixtanex.android

import ir.ixtanex.android.data.local.PreferencesManager

/**
 * Builds a new PreferencesManager on every call, then suspends while reading the session.
 */
private suspend fun MainActivity.loadSession(): String = PreferencesManager(this).getSession()
