/*
 * Holds the status strings for a stop; resolved accepts only the three delivery outcomes, and
 * label turns any unknown string into "Pendente".
 */
package br.com.calvenex.rota.data

/** Status de uma parada. */
object Status {
    const val PENDENTE = "pendente"
    const val ENTREGUE = "entregue"
    const val FALTA = "entregue_com_falta"
    const val NAO = "nao_entregue"
    /**
     * SEM_JUST is not resolved, so it stays open like PENDENTE.
     */
    const val SEM_JUST = "sem_justificativa"

    /** Status que resolvem a parada. */
    fun resolved(s: String) = s == ENTREGUE || s == FALTA || s == NAO

    fun label(s: String): String = when (s) {
        ENTREGUE -> "Entregue"
        FALTA -> "Entregue com falta"
        NAO -> "Não entregue"
        SEM_JUST -> "Sem justificativa"
        else -> "Pendente"
    }
}
