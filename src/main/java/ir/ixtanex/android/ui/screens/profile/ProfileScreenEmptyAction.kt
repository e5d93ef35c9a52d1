/*
 * Because this is an object, every use refers to the same single instance.
 */
package ir.ixtanex.android.ui.screens.profile

/** Stable no-op callback. */
private object ProfileScreenEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
