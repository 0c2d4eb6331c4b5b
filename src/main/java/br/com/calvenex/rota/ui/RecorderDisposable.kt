package br.com.calvenex.rota.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import br.com.calvenex.rota.media.AudioRecorder

/**
 * Try to stop the recording when leaving this screen (so it isn't left running).
 */
internal class RecorderDisposable(
    private val recorder: AudioRecorder,
    private val recording: MutableState<Boolean>,
    private val draft: MediaDraft,
) : DisposableEffectResult {
override fun dispose() {
        if (recording.value) {
            // stop() may return null; then no audio path is stored and the draft keeps its earlier
            // value.
            val f = recorder.stop()
            if (f != null) draft.audio = f.absolutePath
        }
        // Runs even when nothing was recording, so every disposal frees the recorder.
        recorder.release()
    }

}
