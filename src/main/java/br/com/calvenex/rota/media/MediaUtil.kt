/*
 * Keeps app-private media under filesDir/media, naming new photo and audio files with random UUIDs
 * and exposing them through a FileProvider. compressPhoto shrinks and straightens a photo in
 * place. enqueue adds a JSON record with the file's path to the media upload queue.
 */
package br.com.calvenex.rota.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.util.AppLog
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import org.json.JSONObject

object MediaUtil {
    /**
     * mkdirs runs on every call so the folder exists before a file is created in it.
     */
    fun mediaDir(ctx: Context): File = File(ctx.filesDir, "media").apply { mkdirs() }

    fun newPhotoFile(ctx: Context): File = File(mediaDir(ctx), "foto-${UUID.randomUUID()}.jpg")
    fun newAudioFile(ctx: Context): File = File(mediaDir(ctx), "audio-${UUID.randomUUID()}.m4a")

    /** URI via FileProvider para o arquivo. */
    fun uriFor(ctx: Context, f: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)

    /**
     * Reduz a foto (~1600px, JPEG 80%) e aplica a rotação do EXIF.
     * Retorna true se o arquivo ficou pronto. Chame fora do main thread.
     */
    fun compressPhoto(f: File, maxSide: Int = 1600): Boolean {
        return try {
            if (!f.exists() || f.length() == 0L) false else {
                // This first pass reads only the dimensions, not the pixels, to choose a sample
                // size.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(f.absolutePath, opts)
                var sample = 1
                val bigSide = max(opts.outWidth, opts.outHeight)
                if (bigSide <= 0) return false
                // The sample doubles only while the decoded side would still reach maxSide: for a
                // 4000px side and 1600, 4000/2=2000 gives sample 2, then 4000/4=1000 stops, so the
                // decode is 2000px.
                while (bigSide / (sample * 2) >= maxSide) sample *= 2

                // orientação pelo EXIF
                val src = BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?: return false
                // An unreadable EXIF, or any other orientation value such as a mirrored one, gives
                // no rotation.
                val deg = runCatching {
                    val ex = ExifInterface(f.absolutePath)
                    when (ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                }.getOrDefault(0f)

                // Fits the larger side exactly: 1600/2000 = 0.8 for the decode above, while images
                // already within maxSide keep scale 1.
                val scale = minOf(1f, maxSide.toFloat() / max(src.width, src.height))
                val m = Matrix().apply { if (scale < 1f) postScale(scale, scale); if (deg != 0f) postRotate(deg) }
                val out = if (scale < 1f || deg != 0f) Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true) else src
                // The JPEG goes to a .tmp sibling first, so a failed encode leaves the original
                // untouched.
                val tmp = File(f.parentFile, f.name + ".tmp")
                FileOutputStream(tmp).use { out.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                if (out !== src) src.recycle()
                out.recycle()
                // The branch's value is renameTo's result, so false means the temp file could not
                // take the original's name.
                f.delete(); tmp.renameTo(f)
            }
        } catch (t: Throwable) {
            AppLog.w("falha ao comprimir foto", t)
            f.exists() && f.length() > 0 // o bruto ainda serve se existir
        }
    }

    /** Enfileira a mídia do evento para upload. */
    fun enqueue(eventoId: String, f: File, mime: String) {
        // Each call creates a fresh local_id with zero tries, so queuing the same file twice
        // yields two entries.
        Queues.media.add(
            JSONObject()
                .put("local_id", UUID.randomUUID().toString())
                .put("evento_id", eventoId)
                .put("path", f.absolutePath)
                .put("mime", mime)
                .put("tries", 0)
                .put("criado", System.currentTimeMillis()),
        )
    }
}
