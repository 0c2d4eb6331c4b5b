/*
 * Stand-in for the phone's microphone: a shadow of MediaRecorder that, on stop, writes what the run
 * gave it ([heard], the recorded sound) to the recorder's output file, as the device's recorder
 * writes its recording there. Robolectric's own MediaRecorder writes nothing. Named in
 * robolectric.properties.
 */
package stubs

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    companion object {
        /** What the microphone hears while recording. */
        @JvmStatic var heard = ByteArray(0)
    }

    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(heard)
    }
}
