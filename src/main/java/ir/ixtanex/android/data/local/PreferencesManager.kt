package ir.ixtanex.android.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per file; two active instances on one file throw.
 */
private val Context.ds: DataStore<Preferences> by preferencesDataStore(name = "ixtanex_prefs")
