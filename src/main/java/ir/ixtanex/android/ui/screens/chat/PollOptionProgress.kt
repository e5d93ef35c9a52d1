/*
 * Returns a lambda, not a number, so each call recomputes the fraction: 40 gives 0.4f.
 */
package ir.ixtanex.android.ui.screens.chat

internal fun PollOptionProgress(pct: Int) = { pct / 100f }
