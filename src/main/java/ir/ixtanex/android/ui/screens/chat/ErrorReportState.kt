/*
 * Holds the text and reporting progress shown for a chat error report.
 */
package ir.ixtanex.android.ui.screens.chat

data class ErrorReportState(
    val message: String,
    val publicCode: String? = null,
    val reporting: Boolean = false,
    val confirmation: String? = null,
)
