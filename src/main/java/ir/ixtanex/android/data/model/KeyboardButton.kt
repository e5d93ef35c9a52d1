/*
 * Serializable button holding only its label text, which must be present when decoding.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

@Serializable data class KeyboardButton(val text: String)
