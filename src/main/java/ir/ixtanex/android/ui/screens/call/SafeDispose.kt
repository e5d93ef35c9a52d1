/*
 * Disposes the call engine and swallows any Exception it throws.
 */
package ir.ixtanex.android.ui.screens.call

internal suspend fun safeDispose(engine: CallEngine) {
    try {
        engine.dispose()
    } catch (_: Exception) {
    }
}
