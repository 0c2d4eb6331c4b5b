package br.com.calvenex.rota.alarm

/**
 * Regras puras de volume do alarme (testáveis sem Android — só Ints).
 *
 * O alarme precisa se ouvir IGNORANDO o aparelho no "Apenas alarmes" ou com o volume de mídia no mínimo.
 * Estratégia: sobe o volume da STREAM DE ALARME (USAGE_ALARM — sai mesmo nesses modos) para o
 * máximo e, ao parar, devolve o valor original.
 */
object AlarmVolume {

    /** Abaixo desta fração do máximo, o volume do alarme é elevado. */
    const val MIN_FRACTION = 0.8

    /**
     * Se a stream de alarme está muito baixa (< 80% do máximo), devolve o máximo para o alarme se
     * ouvir; se já está alta, devolve null (não abaixa nem mexe). Robusto a max <= 0.
     */
    fun raiseTarget(current: Int, max: Int): Int? =
        if (max > 0 && current >= 0 && current < max * MIN_FRACTION) max else null

    /**
     * Devolve o volume para [saved] quando o valor atual ainda é o máximo (o volume não foi mexido
     * desde que foi elevado). Se o usuário mexeu no volume durante o alarme, respeita a mudança
     * (não força de volta). Sem nada salvo ou [saved] igual ao max → null.
     */
    fun restoreTarget(saved: Int, current: Int, max: Int): Int? =
        if (saved >= 0 && max > 0 && current == max && saved != max) saved else null
}
