package br.com.calvenex.rota.data

import android.location.Location
import br.com.calvenex.rota.update.UpdateGate
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Canal único de estado de UI em tempo real, em memória do processo.
 */
object LiveState {
    /**
     * null until the first fix arrives.
     */
    val lastLocation = MutableStateFlow<Location?>(null)
    val roteiroVersion = MutableStateFlow(0)   // incrementado por bumpRoteiro
    val syncVersion = MutableStateFlow(0)      // incrementado por bumpSync
    val alarmActive = MutableStateFlow(false)
    val offRouteKm = MutableStateFlow<Double?>(null)
    /**
     * Starts true, so the UI assumes location is on until told otherwise.
     */
    val locationOn = MutableStateFlow(true)
    val serviceRunning = MutableStateFlow(false)
    /** Atualização disponível; null = nenhuma. */
    val updateAvailable = MutableStateFlow<UpdateInfo?>(null)
    /** Texto curto de status da atualização. */
    val updateStatus = MutableStateFlow("")
    /** Progresso do download; null = indeterminado/inativo. */
    val updateProgress = MutableStateFlow<Float?>(null)
    /** Atualização obrigatória pendente; null = nenhuma. */
    val updateRequired = MutableStateFlow<UpdateGate.Required?>(null)
    /** Instruções de UI em one-shot. Sem replay: não repete o último ao reassinar. */
    val uiSignals = MutableSharedFlow<UiSignal>(extraBufferCapacity = 8)

    /**
     * StateFlow only emits on a value change, so incrementing forces collectors to react even when
     * the data is otherwise the same.
     */
    fun bumpRoteiro() { roteiroVersion.value = roteiroVersion.value + 1 }
    fun bumpSync() { syncVersion.value = syncVersion.value + 1 }
}
