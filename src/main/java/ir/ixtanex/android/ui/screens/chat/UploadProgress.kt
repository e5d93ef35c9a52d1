/*
 * Returns the stored upload progress value each time it is invoked.
 */
package ir.ixtanex.android.ui.screens.chat

internal class UploadProgress(private val uploadProgress: Float?): () -> Float {
    override operator fun invoke(): Float {
        return uploadProgress!!
    }
}
