package br.com.calvenex.rota.data

/** Informações de uma atualização do app. */
data class UpdateInfo(
    val codigo: Int,
    val nome: String,
    val url: String,
    val sha256: String,
    val obrigatoria: Boolean,
    val notas: String,
)
