package br.com.calvenex.rota.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Fotos e áudio de um rascunho, em estado observável do Compose. */
internal class MediaDraft {
    /**
     * State list, so adding or removing photos recomposes readers; audio is null when unset.
     */
    val photos = mutableStateListOf<String>()
    var audio by mutableStateOf<String?>(null)
}
