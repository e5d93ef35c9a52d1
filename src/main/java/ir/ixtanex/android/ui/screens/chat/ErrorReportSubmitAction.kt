/*
 * Passes the public code to onReport; a null publicCode makes the click do nothing.
 */
package ir.ixtanex.android.ui.screens.chat

private class ErrorReportSubmitAction(
    private val onReport: (String) -> Unit,
    private val state: ErrorReportState,
) : () -> Unit {
    override fun invoke() { state.publicCode?.let(onReport) }
}
