/*
 * Persists one login as Base64 ciphertext plus IV through the injected KeyValue. The plate is kept
 * in clear, along with two flags for a declined offer and a password the server rejected. seal
 * turns the credentials into JSON, encrypts them with the given SealCipher, writes IV, ciphertext
 * and plate, and clears both flags. open decrypts with an already unlocked cipher and clears the
 * entry on any failure. hasSaved, iv and savedPlaca all require both Base64 values to decode, so
 * the entry counts only as a whole.
 */
package br.com.calvenex.rota.auth

import java.util.Base64
import org.json.JSONObject

/**
 * Guarda a credencial do login (placa, senha) SOMENTE cifrada, junto com o IV,
 * e cuida dos avisos de "recusou a oferta" e "senha mudou".
 *
 * O motor de cifragem é INJETADO (SealCipher) e o armazenamento também
 * (KeyValue): o store só grava e lê bytes.
 */
class CredentialStore(private val kv: KeyValue) {

    /** Existe entrada cifrada salva (IV + texto)? */
    fun hasSaved(): Boolean = dec(kv.get(K_CT)) != null && dec(kv.get(K_IV)) != null

    /** Placa guardada, se há entrada salva. */
    fun savedPlaca(): String? = if (hasSaved()) kv.get(K_PLACA)?.takeIf { it.isNotBlank() } else null

    /** IV da entrada salva (para reconstruir o Cipher ANTES de abrir a caixa).
     *  Null se não há entrada íntegra. */
    fun iv(): ByteArray? = if (hasSaved()) dec(kv.get(K_IV)) else null

    /** Recusou a oferta antes? Fica silencioso até a próxima senha salva. */
    val declined: Boolean get() = kv.get(K_DECLINED) == "1"

    /** A última senha do login automático foi recusada pelo servidor. */
    val passwordChanged: Boolean get() = kv.get(K_CHANGED) == "1"

    /** A oferta de entrada automática deve aparecer no login manual? */
    fun shouldOffer(biometricAvailable: Boolean): Boolean = biometricAvailable && !declined

    /** A pessoa recusou: silêncio até a próxima senha salva. */
    fun decline() = kv.put(K_DECLINED, "1")

    /**
     * Guarda (placa, senha) SOMENTE cifrados. [cipher] traz o IV e a operação de
     * cifragem.
     */
    fun seal(cipher: SealCipher, creds: Creds): Boolean {
        // Blank input writes nothing and leaves any earlier entry untouched.
        if (creds.placa.isBlank() || creds.senha.isBlank()) return false
        // JSONObject escapes the values, so any characters in plate or password survive the round
        // trip.
        val json = JSONObject()
            .put("v", FORMAT)
            .put("placa", creds.placa)
            .put("senha", creds.senha)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val ct = try {
            cipher.doFinal(json)
        } catch (e: Exception) {
            return false
        } finally {
            // The plaintext buffer is zeroed on every path, including the early return after a
            // failed doFinal.
            json.fill(0)
        }
        // The IV is read after doFinal; an exception or a null here returns before anything is
        // written.
        val iv = try {
            cipher.iv
        } catch (e: Throwable) {
            null
        } ?: return false
        if (ct.isEmpty() || iv.isEmpty()) return false
        // Nothing is written until every check has passed, so a failed seal leaves the previous
        // entry as it was.
        kv.put(K_IV, enc(iv))
        kv.put(K_CT, enc(ct))
        kv.put(K_PLACA, creds.placa)
        kv.put(K_DECLINED, null) // página em branco: a próxima senha pode ser oferecida
        kv.put(K_CHANGED, null)
        return true
    }

    /**
     * Abre a entrada com o [cipher] já DESBLOQUEADO (o prompt liberou). Erro de
     * autenticação (biometria mudou, IV inválido, corpo corrompido) apaga as
     * chaves e devolve null para o chamador cair na senha manual, sem loop.
     */
    fun open(cipher: SealCipher): Creds? {
        // With no ciphertext stored it returns null without clearing anything.
        val ct = dec(kv.get(K_CT)) ?: return null
        val json = try {
            cipher.doFinal(ct)
        } catch (e: Exception) {
            clear() // a chave não abre mais a entrada salva
            return null
        }
        return try {
            // Missing fields become empty strings and are treated the same as corruption.
            val o = JSONObject(String(json, Charsets.UTF_8))
            val placa = o.optString("placa", "")
            val senha = o.optString("senha", "")
            if (placa.isBlank() || senha.isBlank()) {
                clear()
                null
            } else {
                Creds(placa, senha)
            }
        } catch (e: Exception) {
            clear()
            null
        } finally {
            // json is zeroed once the strings are built; the String objects themselves stay in
            // memory.
            json.fill(0)
        }
    }

    /** Apaga a entrada cifrada, o IV e a placa salva. */
    fun clear() {
        kv.put(K_CT, null)
        kv.put(K_IV, null)
        kv.put(K_PLACA, null)
    }

    /** Apaga a credencial salva e os avisos de recusa e de senha mudada. */
    fun forget() {
        clear()
        kv.put(K_DECLINED, null)
        kv.put(K_CHANGED, null)
    }

    /**
     * Desfecho do login automático. Só o 401 apaga a entrada salva e marca a
     * senha como mudada; qualquer outro código não muda nada.
     */
    fun onAutoLoginResult(httpCode: Int): Boolean {
        // For example, 500 returns false and keeps the entry; 401 clears it, marks the password as
        // changed and resets declined so the offer can appear again.
        if (httpCode != 401) return false
        clear()
        kv.put(K_CHANGED, "1")
        kv.put(K_DECLINED, null)
        return true
    }

    /** Um login MANUAL bem-sucedido desliga o aviso de senha mudada.
     *  Não apaga a credencial salva. */
    fun onManualLoginOk() {
        // Only this flag is cleared; a previous refusal stays recorded.
        kv.put(K_CHANGED, null)
    }

    companion object {
        // Chaves no armazenamento.
        const val K_CT = "bio_ct"
        const val K_IV = "bio_iv"
        const val K_PLACA = "bio_placa"
        const val K_DECLINED = "bio_recusou"
        const val K_CHANGED = "bio_senha_mudou"

        private const val FORMAT = 1
        private fun enc(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        /**
         * Blank, malformed or empty-decoding Base64 all map to null, which is what hasSaved
         * checks.
         */
        private fun dec(s: String?): ByteArray? =
            if (s.isNullOrBlank()) null else runCatching { Base64.getDecoder().decode(s) }
                .getOrNull()?.takeIf { it.isNotEmpty() }
    }
}
