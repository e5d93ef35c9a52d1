/*
 * Immutable value holder for one device row; data-class equality compares all six fields, and
 * fingerprint may be null.
 */
package ir.ixtanex.android.ui.screens.settings

internal data class E2eeDeviceRow(
    val id: String,
    val name: String,
    val platform: String,
    val fingerprint: String?,
    val status: String,
    val isCurrent: Boolean,
)
