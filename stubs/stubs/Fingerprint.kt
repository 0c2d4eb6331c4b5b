/*
 * Stand-in for the phone's biometric sensor behind BiometricPrompt: the prompt waits until the run
 * answers for the driver ([touch], a recognised finger), then hands the prompt's CryptoObject back
 * with the result, as the device does once the key store has let it through. Robolectric's own
 * prompt answers without the CryptoObject. Named in robolectric.properties.
 */
package stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(BiometricPrompt::class, minSdk = 28)
class Fingerprint {
    companion object {
        private var waiting: Triple<BiometricPrompt.CryptoObject?, Executor, BiometricPrompt.AuthenticationCallback>? = null

        val prompting get() = waiting != null

        /** A recognised finger on the sensor. */
        fun touch() {
            val (crypto, executor, callback) = waiting ?: error("no prompt is open")
            waiting = null
            executor.execute {
                callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
            }
        }
    }

    @Implementation
    protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor,
                               callback: BiometricPrompt.AuthenticationCallback) {
        waiting = Triple(crypto, executor, callback)
    }

    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        waiting = Triple(null, executor, callback)
    }
}
