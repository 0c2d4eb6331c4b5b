/*
 * Compresses a taken photo on the IO dispatcher, then adds its path to the draft or shows a toast.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import android.widget.Toast
import br.com.calvenex.rota.media.MediaUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TakePictureAction(private val draft: MediaDraft, private val path: String, private val ctx: Context) {
suspend fun invoke() {
        val ok = withContext(Dispatchers.IO) { MediaUtil.compressPhoto(File(path)) }
        // This runs after withContext returns to the caller's dispatcher, and a photo that failed
        // compression is never added.
        if (ok) draft.photos.add(path) else Toast.makeText(ctx, "Foto não saiu. Tente de novo.", Toast.LENGTH_SHORT).show()
    }

}
