package ir.ixtanex.android.ui.screens.profile

/** Default no-op callback. */
private val NoOpHandler: () -> Unit = {}
