package br.com.calvenex.rota.core

object Placa {
    /**
     * Mercosul pattern, e.g. ABC1D23; the older pattern is ABC1234.
     */
    private val MERCOSUL = Regex("^[A-Z]{3}[0-9][A-Z][0-9]{2}$")
    private val ANTIGA = Regex("^[A-Z]{3}[0-9]{4}$")

    /**
     * Limpa a placa: só letras e dígitos ASCII, em maiúsculas. Letras ou dígitos fora do ASCII
     * ("Ç", "٣") são descartados.
     */
    fun clean(raw: String?): String {
        // Null becomes an empty string, which matches neither pattern, so normalize returns null.
        return (raw ?: "").uppercase().filter { it.isLetterOrDigit() && it.code < 128 }
    }

    /** Placa normalizada (Mercosul ou antiga) ou null se inválida. */
    fun normalize(raw: String?): String? {
        val p = clean(raw)
        return if (MERCOSUL.matches(p) || ANTIGA.matches(p)) p else null
    }

    fun isValid(raw: String?) = normalize(raw) != null

    /** Máscara de digitação: maiúsculas A–Z/0–9 (e "-"), máx 8. */
    fun inputFilter(raw: String): String {
        // The hyphen is kept for typing ("ABC-1234" is exactly 8 characters); clean drops it
        // before validation.
        return raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' || it == '-' }.take(8)
    }
}
