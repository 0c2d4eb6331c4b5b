package br.com.calvenex.rota.data

/** Um roteiro com suas paradas. */
data class Roteiro(
    val retnid: Long,
    val titulo: String,
    val paradas: List<Parada>,
)
