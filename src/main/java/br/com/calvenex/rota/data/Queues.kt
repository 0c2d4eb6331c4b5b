package br.com.calvenex.rota.data

import android.content.Context
import java.io.File

/**
 * Filas offline globais do processo. init() deve ser chamado antes do uso.
 */
object Queues {
    /**
     * Reading any of these before init() throws UninitializedPropertyAccessException.
     */
    lateinit var events: JsonListStore      // eventos
    lateinit var points: JsonListStore      // pontos de localização
    lateinit var media: JsonListStore       // mídias a enviar
    lateinit var mediaFailed: JsonListStore // mídias com falha

    /** Limite da fila de pontos. */
    const val MAX_POINTS = 30000

    fun init(ctx: Context) {
        // All four stores share filesDir/queue.
        val dir = File(ctx.filesDir, "queue")
        events = JsonListStore(dir, "eventos")
        points = JsonListStore(dir, "pontos", MAX_POINTS, true)
        media = JsonListStore(dir, "midias")
        // Failed media is capped at 500 entries.
        mediaFailed = JsonListStore(
            dir, "midias_falhas",
            500,
            true,
        )
    }

    fun flushAll() {
        // Each flush is wrapped on its own, so one failure doesn't skip the others.
        runCatching { events.flushPending() }
        runCatching { points.flushPending() }
        runCatching { media.flushPending() }
        runCatching { mediaFailed.flushPending() }
    }
}
