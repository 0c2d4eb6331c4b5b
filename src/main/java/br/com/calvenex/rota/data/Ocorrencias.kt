/*
 * Holds an ordered list pairing each snake_case code with its readable Portuguese label.
 */
package br.com.calvenex.rota.data

object Ocorrencias {
    val all = listOf(
        "troca" to "Troca",
        "bonificacao" to "Bonificação",
        "reposicao" to "Reposição",
        "cancelado" to "Cancelado",
        "avaria" to "Avaria",
        "faltou" to "Faltou produto",
    )
}
