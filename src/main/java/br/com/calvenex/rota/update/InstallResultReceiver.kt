/*
 * Handles the broadcast that PackageInstaller sends after an install commit and turns its status
 * into a user-facing line in LiveState.updateStatus. A pending-user-action status carries the
 * system confirmation intent. That intent is launched directly, or posted as a notification when
 * launching fails. Success only reports completion. Any other status is logged with the
 * installer's message and drops a stored pending acknowledgement. The whole body runs inside
 * runCatching, so an exception in any step is swallowed and the receiver still returns normally.
 */
package br.com.calvenex.rota.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import br.com.calvenex.rota.App
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.notify.Notifs
import br.com.calvenex.rota.util.AppLog

/**
 * Recebe o resultado do commit de instalação. Retornos possíveis:
 *   0  = STATUS_SUCCESS
 *  -1  = STATUS_PENDING_USER_ACTION (mostra a tela padrão de instalar)
 *  outros = erro
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        runCatching {
            // A broadcast without the status extra defaults to STATUS_FAILURE and so goes to the
            // failure branch.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // From API 33 the typed getParcelableExtra overload is used; older versions
                    // fall back to the deprecated untyped one.
                    val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    // When the confirmation intent is missing, nothing is shown and updateStatus
                    // is left unchanged.
                    if (confirmIntent != null) {
                        // A receiver context is not an Activity, so the activity can only be
                        // started in a new task.
                        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The start failure is caught here, not by the outer runCatching, so the
                        // notification fallback and the status update still run.
                        val opened = runCatching { ctx.startActivity(confirmIntent) }.isSuccess
                        if (!opened) {
                            // Sem como abrir a tela agora: deixa uma notificação que abre o instalador.
                            val pi = PendingIntent.getActivity(
                                ctx, 78, confirmIntent,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            Notifs.update(ctx, "Atualização do Prime Rota", "Toque para confirmar a instalação.", pi)
                        }
                        // Set both when the screen opened and when only the notification was
                        // posted.
                        LiveState.updateStatus.value = "Confirme a instalação na tela do Android."
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    LiveState.updateStatus.value = "Atualizado."
                }
                else -> {
                    val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                    AppLog.w("instalação status=$status $msg")
                    // Limpa pendingUpdateAck só em falha real; em STATUS_PENDING_USER_ACTION
                    // o usuário ainda não confirmou.
                    if (App.prefs.pendingUpdateAck != null) {
                        App.prefs.pendingUpdateAck = null
                        AppLog.w("atualizar pendente descartado sem confirmação (instalação status=$status)")
                    }
                    // The raw numeric status is shown, so any failure constant reaches the user
                    // unchanged.
                    LiveState.updateStatus.value = "Instalação não concluída ($status)."
                }
            }
        }
    }
}
