package br.com.calvenex.rota.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Trata as ações de parar o som e de não justificar o alarme. */
class AlarmActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any exception from the controller is swallowed, so a failing action never crashes the
        // receiver.
        runCatching {
            // Actions other than these two are ignored.
            when (intent.action) {
                ACTION_STOP_SOUND -> AlarmController.stopSound()  // apenas para o áudio
                ACTION_NO_JUSTIFY -> AlarmController.noJustify(context)
            }
        }
    }

    companion object {
        const val ACTION_STOP_SOUND = "br.com.calvenex.rota.STOP_SOUND"
        const val ACTION_NO_JUSTIFY = "br.com.calvenex.rota.NO_JUSTIFY"
        const val EXTRA_FROM_ALARM = "from_alarm"
    }
}
