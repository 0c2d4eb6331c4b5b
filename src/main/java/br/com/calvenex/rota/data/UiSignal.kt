package br.com.calvenex.rota.data

/**
 * Sinais pontuais para a UI, que pedem uma reação única.
 */
sealed class UiSignal {
    /** Volta ao menu. */
    data object GoHome : UiSignal()

    /** Abre as paradas pendentes. */
    data object OpenPending : UiSignal()

    /** Abre a parada indicada (cpvnid). */
    data class OpenStop(val cpvnid: Long) : UiSignal()

    /** Sessão encerrada: volta à tela de login. */
    data object LoggedOut : UiSignal()
}
