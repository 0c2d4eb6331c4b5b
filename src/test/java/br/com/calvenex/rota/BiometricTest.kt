/*
 * Drives login through the fingerprint prompt under Robolectric, with the device set up before
 * each test as secure and able to use biometrics. A manual login where the driver accepts the
 * offer seals the credentials into BiometricLogin.store. Later sign-ins go through the sensor
 * until the backend's password for the plate changes; that failed login clears the saved entry.
 * The last test calls CredentialStore directly with a real AES-GCM key and a map-backed KeyValue:
 * it seals, opens with the IV the store kept, then clears.
 */
package br.com.calvenex.rota

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import androidx.test.core.app.ActivityScenario
import br.com.calvenex.rota.auth.BiometricLogin
import br.com.calvenex.rota.auth.CredentialStore
import br.com.calvenex.rota.auth.Creds
import br.com.calvenex.rota.auth.KeyValue
import br.com.calvenex.rota.auth.SealCipher
import br.com.calvenex.rota.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import stubs.Backend
import stubs.Fingerprint

@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    /**
     * A new backend is built for each test instance, so each test gets its own server and stop()
     * closes it after every test.
     */
    private val backend = Backend()

    @Before fun phoneWithFingerprint() {
        // This runs before MainActivity launches, so every request the app makes during the test
        // goes to this backend's url.
        App.prefs.serverUrl = backend.url
        // The keyguard shadow reports a secure lock screen, which is part of the device state the
        // biometric tests rely on.
        shadowOf(App.instance.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // The BiometricManager shadow reports that it can authenticate, the second half of that
        // device state.
        Shadow.extract<ShadowBiometricManager>(App.instance.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }
    @After fun stop() = backend.close()

    /** The driver touches the sensor: the device answers the open prompt. */
    private fun touchSensor(ui: Ui) {
        // The test polls Fingerprint.prompting first, because a touch before the prompt is open
        // would have nothing to answer.
        ui.waitUntil("prompt") { Fingerprint.prompting }
        Fingerprint.touch()
        // Runs the main looper so the authentication result is handled before the caller checks
        // the screen.
        ui.idle()
    }

    private fun signOut(ui: Ui) {
        // Signing out leads back to the login screen, which is where the biometric button appears
        // while credentials are saved.
        ui.menu("Sair / Trocar placa")
        ui.click("Sair")
        ui.waitFor("Placa do caminhão")
    }

    /** Logs in by hand, accepts the offer and touches the sensor, reaching Home. */
    private fun enrollAtManualLogin(ui: Ui) {
        ui.type("Placa do caminhão", "ABC1D23")
        ui.type("Senha do dia", "rota123")
        ui.click("Entrar")
        // Accepting the offer leads to sealing. The credentials are only saved after the sensor
        // touch that follows.
        ui.click("Sim, entrar com digital ou rosto")
        touchSensor(ui)
        ui.toHome()
    }

    @Test
    fun savedLoginOpensWithTheFingerprintUntilThePasswordChanges() = ActivityScenario.launch(MainActivity::class.java).use {
        val ui = Ui()
        enrollAtManualLogin(ui)
        assertTrue(BiometricLogin.store.hasSaved())
        signOut(ui)

        ui.click("Entrar com digital ou rosto")
        touchSensor(ui)
        ui.toHome()
        // The driver typed nothing here, so the plate must have come from the sealed credentials.
        assertEquals("ABC1D23", App.prefs.placa)
        signOut(ui)

        // The sealed password is now out of date. The fingerprint still opens it, but the login
        // fails and the app must drop the saved credentials.
        backend.senhas["ABC1D23"] = "nova456"
        ui.click("Entrar com digital ou rosto")
        touchSensor(ui)
        ui.waitFor("A senha mudou. Digite a nova senha.")
        assertFalse(BiometricLogin.store.hasSaved())
    }

    @Test
    fun homeMenuForgetsTheSavedPassword() = ActivityScenario.launch(MainActivity::class.java).use {
        val ui = Ui()
        enrollAtManualLogin(ui)
        ui.menu("Esquecer senha salva")
        assertFalse(BiometricLogin.store.hasSaved())
        signOut(ui)
        // With nothing saved, the login screen no longer offers biometric sign-in.
        assertFalse(ui.has("Entrar com digital ou rosto"))
    }

    @Test
    fun storeSealsOpensAndClearsWithARealCipher() {
        val map = HashMap<String, String?>()
        val store = CredentialStore(object : KeyValue {
            override fun get(key: String) = map[key]
            override fun put(key: String, value: String?) { map[key] = value }
        })
        // Encryption is set up without an IV, so the JCE provider generates a fresh one.
        // Decryption gets the stored IV and a 128-bit tag length.
        val key = javax.crypto.KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        fun cipher(mode: Int, iv: ByteArray? = null) = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding").apply {
            if (iv == null) init(mode, key) else init(mode, key, javax.crypto.spec.GCMParameterSpec(128, iv))
        }
        // Adapts a JCE Cipher to SealCipher, exposing only its IV and doFinal.
        fun wrap(c: javax.crypto.Cipher) = object : SealCipher {
            override val iv: ByteArray get() = c.iv
            override fun doFinal(input: ByteArray) = c.doFinal(input)
        }
        assertTrue(store.seal(wrap(cipher(javax.crypto.Cipher.ENCRYPT_MODE)), Creds("ABC1D23", "rota123")))
        // No stored value may contain the password in plain text.
        assertFalse(map.values.any { it?.contains("rota123") == true })
        // store.iv() returns the IV saved at seal time. open can return null, so the result is
        // forced here.
        val opened = store.open(wrap(cipher(javax.crypto.Cipher.DECRYPT_MODE, store.iv())))!!
        assertEquals("ABC1D23" to "rota123", opened.placa to opened.senha)
        store.clear()
        assertFalse(store.hasSaved())
    }
}
