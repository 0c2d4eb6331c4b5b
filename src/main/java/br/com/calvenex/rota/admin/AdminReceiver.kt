package br.com.calvenex.rota.admin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import br.com.calvenex.rota.util.AppLog

/**
 * Receiver de Device Admin: aplica as políticas ao ser habilitado e ao
 * concluir o provisioning.
 */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        AppLog.i("admin habilitado")
        // Failures are swallowed so the callback never crashes. applyPolicies does nothing unless
        // the app is Device Owner.
        runCatching { DeviceOwner.applyPolicies(context) }
    }

    /** Após provisioning de Device Owner, aplica todas as políticas. */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        runCatching { DeviceOwner.applyPolicies(context) }
    }

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        // Shown to the user before disabling. It warns but does not block the action.
        return "Desativar a administração tira a proteção do celular da empresa. Fale com o escritório."
    }
}
