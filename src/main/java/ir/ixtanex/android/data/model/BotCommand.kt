/*
 * Serializable data pairing a bot command string with its description text.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BotCommand(val command: String, val description: String)
