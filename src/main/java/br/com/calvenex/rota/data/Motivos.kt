/*
 * Holds a fixed, ordered list pairing each snake_case code with its readable Portuguese label.
 */
package br.com.calvenex.rota.data

object Motivos {
    val all = listOf(
        "cliente_fechado" to "Cliente fechado",
        "recusou" to "Cliente recusou",
        "endereco_nao_encontrado" to "Endereço não encontrado",
        "sem_tempo" to "Sem tempo",
        "outro" to "Outro motivo",
    )
}
