/*
 * Clears the unlocked flag when locking is enabled; otherwise leaves it unchanged.
 */
package ir.ixtanex.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun applyLockOnStart(lockEnabled: State<Boolean>, isUnlocked: MutableState<Boolean>) {
        if (lockEnabled.value) isUnlocked.value = false
    }
