/*
 * Turns openUpdateApk into a one-argument callback that opens a downloaded update file with the
 * captured Context.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import ir.ixtanex.android.ui.components.openUpdateApk
import java.io.File

internal class OpenDownloadedUpdateAction(
    private val ctx: Context
) : (File) -> Unit {
    override fun invoke(file: File) {
        openUpdateApk(ctx, file)
    }
}
