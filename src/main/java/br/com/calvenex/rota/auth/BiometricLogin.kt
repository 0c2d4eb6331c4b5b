/*
 * Offers a fingerprint/face shortcut to the login, kept alongside the typed password. save creates
 * a fresh Keystore key that needs user authentication, opens the system prompt bound to an
 * encrypting Cipher, and on success hands the unlocked cipher to CredentialStore.seal. unlock
 * rebuilds a decrypting Cipher from the stored IV and the existing key, prompts again, and passes
 * the unlocked cipher to CredentialStore.open. The key alias and the SharedPreferences-backed
 * store are shared state: a missing IV or key, or a key that fails to initialise, makes unlock
 * wipe both. Every outcome reaches the caller through a callback with a short message or null.
 */
package br.com.calvenex.rota.auth

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import br.com.calvenex.rota.App
import br.com.calvenex.rota.util.AppLog
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Entrada rápida por digital/rosto. A senha fica guardada DENTRO do celular,
 * cifrada, e o que a protege é uma chave gerada NESTE aparelho (Keystore). O
 * próprio aparelho só deixa usar essa chave depois que a pessoa confirma a
 * digital/rosto, e a chave morre sozinha quando a biometria do aparelho muda.
 *
 * Se algo der errado, a tela mostra só uma mensagem curta e o login por senha
 * continua funcionando.
 *
 * API mínima 29: a chave fica presa ao uso assim que a pessoa confirma a
 * biometria, via KeyGenParameterSpec.Builder(...) com setUserAuthenticationRequired(true)
 * + setInvalidatedByBiometricEnrollment(true).
 */
object BiometricLogin {

    /**
     * available returns false below this level; save and unlock do not check it themselves.
     */
    private const val MIN_SDK = 29
    /**
     * Single Keystore entry shared by newKey, existingKey and deleteKey; every save replaces it.
     */
    private const val ALIAS = "prime_rota_login_v1"
    /**
     * GCM authenticates the ciphertext, so a wrong key or altered data makes doFinal throw instead
     * of returning garbage; unlock must use the same 128-bit tag length and the IV captured at
     * seal time.
     */
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    /** Guarda a entrada cifrada no SharedPreferences "prime_rota_cred". */
    val store: CredentialStore by lazy {
        // Created on first access; the store only sees strings, and the adapter maps a null value
        // to removing the key.
        val sp = App.instance.getSharedPreferences("prime_rota_cred", Context.MODE_PRIVATE)
        CredentialStore(object : KeyValue {
            override fun get(key: String) = sp.getString(key, null)
            override fun put(key: String, value: String?) {
                // commit writes synchronously, so a read right after seal or clear sees the new
                // value.
                sp.edit().apply { if (value == null) remove(key) else putString(key, value) }
                    .commit()
            }
        })
    }

    /**
     * Must match the authenticators given to the key in newKey: from API 30 the prompt also
     * accepts the device PIN or pattern, because the key is built with AUTH_DEVICE_CREDENTIAL; on
     * 29 only strong biometrics are offered.
     */
    private val authenticators: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            // No 29 só digital/rosto forte, com "usar senha" no próprio prompt.
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        }

    /**
     * Digital/rosto efetivamente cadastrado? Sem isso não oferecemos nada (evita
     * o atalho aparecer num celular sem tela de bloqueio).
     */
    fun available(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < MIN_SDK) return false
        // Requires a secure lock screen first; any failure reading KeyguardManager counts as not
        // secure.
        val secure = runCatching {
            (ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
        }.getOrDefault(false)
        if (!secure) return false
        return runCatching {
            // canAuthenticate is asked about the same authenticator set the prompt will use. For
            // example, on API 29 a device with only a PIN gets a non-success code, and the offer
            // stays hidden.
            BiometricManager.from(ctx).canAuthenticate(authenticators) ==
                BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)
    }

    // ---------------- Keystore ----------------

    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Null when the alias is absent or the Keystore fails to load; unlock treats both as nothing
     * saved.
     */
    private fun existingKey(): SecretKey? = runCatching {
        (keyStore().getKey(ALIAS, null) as? SecretKey)
    }.getOrNull()

    /**
     * Builds a 256-bit AES-GCM key that is usable only after user authentication and that the
     * system discards when a biometric is enrolled. save calls this while initialising its cipher,
     * so every save starts with a new key and earlier ciphertext can no longer be opened.
     */
    private fun newKey(): SecretKey {
        deleteKey() // uma chave por vez: a nova é a que vale
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Tempo 0: a chave só vale para um uso vinculado ao prompt (CryptoObject).
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
                    )
                }
            }
            .build()
        // Generating through the AndroidKeyStore provider keeps the key material inside the
        // Keystore; only a handle to the alias is returned.
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        g.init(spec)
        return g.generateKey()
    }

    /**
     * Failures are swallowed, so calling it when no key exists just does nothing visible to the
     * caller.
     */
    fun deleteKey() {
        runCatching { keyStore().deleteEntry(ALIAS) }
    }

    /** A pessoa tirou a senha salva. */
    fun forget() {
        // Store first, then key; either one alone is already enough to make unlock report that
        // nothing is saved.
        store.forget()
        deleteKey()
        AppLog.i("login por digital/rosto: senha salva apagada pela pessoa")
    }

    // ---------------- prompt ----------------

    private fun wrap(c: Cipher): SealCipher = object : SealCipher {
        // Adapts the platform Cipher to SealCipher, so CredentialStore works only with this small
        // interface and never with javax.crypto types.
        override fun doFinal(input: ByteArray) = c.doFinal(input)
        override val iv get() = c.iv
    }

    /** Abre o prompt do sistema atrelado ao [Cipher]; devolve o cipher desbloqueado ou o erro. */
    private fun prompt(
        activity: FragmentActivity,
        cipher: Cipher,
        title: String,
        onOk: (Cipher) -> Unit,
        onFail: (msg: String?) -> Unit,
    ) {
        val cb = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The unlocked cipher comes back through the CryptoObject; without it there is
                // nothing to encrypt or decrypt, so success is reported as a failure with a
                // message.
                val c = result.cryptoObject?.cipher
                if (c == null) onFail("Não consegui confirmar. Entre com a senha.") else onOk(c)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Cancel, the negative button and a system cancel count as the person giving up
                // and pass a null message; every other code is logged and its platform text is
                // passed on.
                when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_CANCELED -> onFail(null) // a pessoa desistiu: silencioso
                    else -> {
                        AppLog.w("login por digital/rosto: erro $errorCode")
                        onFail(errString.toString())
                    }
                }
            }
        }
        // setConfirmationRequired(false) lets a passive face match finish without an extra tap.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("Use a digital ou o rosto")
            .setAllowedAuthenticators(authenticators)
            .setConfirmationRequired(false)
            .apply {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Sem DEVICE_CREDENTIAL o prompt exige um botão negativo.
                    setNegativeButtonText("Usar senha")
                }
            }
            .build()
        // The prompt is bound to this cipher, so the Keystore only allows its doFinal after the
        // prompt succeeds; the callbacks run on the main thread.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), cb)
            .authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }

    // ---------------- entrar (digital/rosto + senha salva no aparelho) ----------------

    /**
     * Prova a digital/rosto e, se passar, abre a entrada salva no aparelho e
     * chama [onResult] com as credenciais para entrar sozinho.
     *
     * - [onResult] Creds != null -> passou: entre com esse login.
     * - [onResult] Creds == null + mensagem -> mostre a mensagem e fique na senha
     *   (foi recusado, ou não há nada confiável salvo ainda). Mensagem null = a
     *   pessoa só desistiu, não precisa falar nada.
     *
     * Se qualquer etapa der erro, o resultado é cair na senha digitada.
     */
    fun unlock(activity: FragmentActivity, onResult: (Creds?, String?) -> Unit) {
        // The store returns an IV only when both ciphertext and IV decode, so a half-written entry
        // also lands in the reset branch below.
        val iv = store.iv()
        val key = existingKey()
        if (iv == null || key == null) {
            // Guardou sem chave ou sem dado: limpa e pede a senha.
            store.clear()
            onResult(null, "Entre com a senha.")
            return
        }
        val c = try {
            Cipher.getInstance(TRANSFORMATION).apply {
                // init is where a key invalidated by a new biometric enrollment throws. That is
                // why it sits before the prompt, with its own catch.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Store and key are both wiped, so the next typed-password login can offer saving
            // again instead of failing the same way each time.
            AppLog.w("login por digital/rosto: chave invalidada (biometria do celular mudou)")
            store.clear()
            deleteKey()
            onResult(null, "A digital ou o rosto do celular mudou. Entre com a senha para salvar de novo.")
            return
        } catch (e: Throwable) {
            // Any other init failure gets the same full reset, but only a generic message.
            AppLog.w("login por digital/rosto: não consegui abrir a chave (${e.javaClass.simpleName})")
            store.clear()
            deleteKey()
            onResult(null, "Entre com a senha.")
            return
        }
        // Decryption happens only after the prompt, inside the success callback.
        prompt(activity, c, "Entrar no Prime Rota", { unlocked ->
            val creds = runCatching { store.open(wrap(unlocked)) }.getOrNull()
            // A null from open covers a GCM tag failure and bad JSON, cases where open has already
            // cleared the entry, so the next unlock takes the no-data branch.
            if (creds == null) {
                AppLog.w("login por digital/rosto: dado salvo ilegível; apagado")
                onResult(null, "Entre com a senha.")
            } else {
                onResult(creds, null)
            }
        }, { msg -> onResult(null, msg) })
    }

    // ---------------- guardar (ativar/ligar depois) ----------------

    /**
     * Prova a digital e, se passar, cifra (placa, senha) com uma chave nascida NESTE
     * aparelho. Sem a digital/rosto e a chave do aparelho, o que fica salvo no
     * SharedPreferences não serve para nada.
     */
    fun save(activity: FragmentActivity, creds: Creds, onDone: (msg: String?) -> Unit) {
        // Encrypt mode with no IV supplied lets the cipher choose one; seal reads it back from the
        // unlocked cipher after doFinal and stores it beside the ciphertext.
        val c = try {
            Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, newKey())
            }
        } catch (e: Throwable) {
            // deleteKey also removes a key that newKey may have created before init failed.
            AppLog.w("login por digital/rosto: não consegui preparar a chave (${e.javaClass.simpleName})")
            deleteKey()
            onDone("Não deu para salvar a entrada com digital ou rosto neste celular.")
            return
        }
        prompt(activity, c, "Salvar entrada no Prime Rota", { unlocked ->
            val ok = runCatching { store.seal(wrap(unlocked), creds) }.getOrDefault(false)
            // seal returns false for blank fields, a doFinal error or an empty IV or ciphertext;
            // runCatching turns anything it throws into false as well.
            if (ok) {
                AppLog.i("login por digital/rosto: ativado")
                onDone(null)
            } else {
                AppLog.w("login por digital/rosto: falha ao cifrar")
                onDone("Não deu para salvar. Continue entrando com a senha.")
            }
        }, { msg -> onDone(msg ?: "Tudo bem. Você pode ativar depois, no próximo login com senha.") })
    }
}
