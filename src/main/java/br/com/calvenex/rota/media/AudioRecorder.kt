package br.com.calvenex.rota.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import br.com.calvenex.rota.util.AppLog
import java.io.File

/** Gravador de áudio em m4a (AAC). 1 arquivo por gravação. */
class AudioRecorder(private val ctx: Context) {
    private var rec: MediaRecorder? = null
    var file: File? = null
        private set

    /** Inicia a gravação. false se o microfone não pôde ser aberto. */
    fun start(): Boolean {
        return try {
            val f = MediaUtil.newAudioFile(ctx)
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
            // Held before prepare/start, so a failure below releases it.
            rec = r
            r.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(64_000)
                setAudioSamplingRate(44_100)
                setMaxDuration(180_000) // corta sozinho aos 3 min
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
            file = f
            true
        } catch (t: Throwable) {
            AppLog.w("gravação de áudio falhou", t)
            release()
            false
        }
    }

    /** Para a gravação e devolve o arquivo, ou null se a gravação foi curta/inválida. */
    fun stop(): File? {
        val r = rec ?: return null
        val ok = runCatching { r.stop() }.isSuccess
        release()
        val f = file
        // Gravação com falha ou vazia é descartada.
        if (!ok || f == null || !f.exists() || f.length() <= 0) {
            f?.delete()
            file = null
            return null
        }
        return f
    }

    fun release() {
        runCatching { rec?.release() }
        rec = null
    }
}
