package ir.ixtanex.android.ui.screens.profile

/** Default no-op callback taking a Long. */
private val NoOpLongHandler: (Long) -> Unit = {}
