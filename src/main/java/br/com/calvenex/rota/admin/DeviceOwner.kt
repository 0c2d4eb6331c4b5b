package br.com.calvenex.rota.admin

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager
import br.com.calvenex.rota.App
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.util.AppLog

/**
 * Políticas aplicadas como Device Owner: restrição de configuração de
 * localização, localização sempre ligada, desinstalação bloqueada e
 * permissões concedidas sem interação do usuário.
 *
 * Nada é aplicado se o app não for Device Owner ([DeviceInfo.isDeviceOwner])
 * ou se o aparelho já foi liberado.
 *
 * Na liberação, cada passo é independente; passos que falham deixam
 * [br.com.calvenex.rota.data.Prefs.releaseIncomplete] marcado para nova tentativa.
 */
object DeviceOwner {

    /**
     * Identifies this app's admin component; every DevicePolicyManager call here passes it.
     */
    fun admin(ctx: Context) = ComponentName(ctx, AdminReceiver::class.java)
    private fun dpm(ctx: Context) =
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /** Aplica todas as políticas restritivas. Seguro chamar várias vezes. */
    fun applyPolicies(ctx: Context) {
        // Checked before ownership, so a released device is never restricted again, even if the
        // app is still owner.
        if (App.prefs.deviceReleased) return // aparelho liberado, não regrida
        if (!DeviceInfo.isDeviceOwner(ctx)) return
        val dpm = dpm(ctx)
        val a = admin(ctx)

        // 1) impede o usuário de mexer na configuração de localização
        runCatching {
            dpm.addUserRestriction(a, UserManager.DISALLOW_CONFIG_LOCATION)
        }.onFailure { AppLog.w("Device Owner: DISALLOW_CONFIG_LOCATION falhou", it) }

        // 2) Localização ligada
        forceLocationOn(ctx)

        // 3) impede desinstalação
        runCatching {
            dpm.setUninstallBlocked(a, ctx.packageName, true)
        }.onFailure { AppLog.w("Device Owner: uninstallBlocked falhou", it) }

        // 4) permissões concedidas por padrão (sem tap do usuário)
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
        )
        // ACCESS_BACKGROUND_LOCATION exists only from API 29 and POST_NOTIFICATIONS only from API
        // 33, so they are added conditionally.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            perms += Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            perms += Manifest.permission.POST_NOTIFICATIONS
        }
        // Cada concessão isolada: uma falha não aborta as demais.
        for (p in perms) {
            runCatching { dpm.setPermissionGrantState(a, ctx.packageName, p, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) }
                .onFailure { AppLog.w("Device Owner: grant $p falhou", it) }
        }

        AppLog.i("políticas de Device Owner aplicadas")
    }

    /**
     * Liga a localização (API 30+). Idempotente; não faz nada se o aparelho
     * foi liberado ou se o app não é Device Owner.
     */
    fun forceLocationOn(ctx: Context) {
        if (App.prefs.deviceReleased) return // após LIBERAR_APARELHO, não religa
        if (!DeviceInfo.isDeviceOwner(ctx)) return
        // setLocationEnabled exists only from API 30. Older devices are skipped silently.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            runCatching { dpm(ctx).setLocationEnabled(admin(ctx), true) }
                .onFailure { AppLog.w("Device Owner: setLocationEnabled falhou", it) }
        }
    }

    /**
     * Libera o aparelho (LIBERAR_APARELHO): remove as restrições e o próprio
     * Device Owner. Cada passo é isolado; uma falha não impede os demais.
     * Lança [IllegalStateException] se o app continuar Device Owner ou se
     * algum passo falhar, para que o comando seja reenviado.
     */
    fun release(ctx: Context) {
        if (!DeviceInfo.isDeviceOwner(ctx)) {
            // Não é owner: marca como liberado e, se uma liberação anterior
            // deixou passos pendentes, tenta-os de novo (melhor esforço).
            App.prefs.deviceReleased = true
            // Released is recorded before any retry, so a later applyPolicies call returns early
            // and cannot re-impose restrictions on a device that is no longer owned.
            val pendingRetry = App.prefs.releaseIncomplete
            if (pendingRetry) {
                val dpm = dpm(ctx); val a = admin(ctx)
                val retryFail = mutableListOf<String>().apply {
                    step("retry clear DISALLOW_CONFIG_LOCATION") {
                        // The `||` runs add only when step returns false. The Boolean from add is
                        // discarded inside apply.
                        dpm.clearUserRestriction(a, UserManager.DISALLOW_CONFIG_LOCATION) } || add("restrição de localização")
                    step("retry uninstallBlocked=false") {
                        dpm.setUninstallBlocked(a, ctx.packageName, false) } || add("trava de desinstalar")
                    step("retry removeActiveAdmin") {
                        if (dpm.isAdminActive(a)) dpm.removeActiveAdmin(a) } || add("removeActiveAdmin")
                }
                // Cleared whatever the retry outcome, so pending steps are retried only once. This
                // branch never throws, so the command is confirmed.
                App.prefs.releaseIncomplete = false
                if (retryFail.isEmpty()) AppLog.i("liberar_aparelho: passos pendentes concluídos na nova tentativa")
                else AppLog.w("liberar_aparelho: nova tentativa sem sucesso em: ${retryFail.joinToString()} (melhor esforço; confirmando)")
            }
            AppLog.i("liberar_aparelho: app não é Device Owner; marcado como liberado")
            return
        }
        val dpm = dpm(ctx)
        val a = admin(ctx)
        val fail = mutableListOf<String>()
        if (!step("clear DISALLOW_CONFIG_LOCATION") { dpm.clearUserRestriction(a, UserManager.DISALLOW_CONFIG_LOCATION) }) fail.add("restrição de localização")
        if (!step("uninstallBlocked=false") { dpm.setUninstallBlocked(a, ctx.packageName, false) }) fail.add("trava de desinstalar")
        // Marca já os passos pendentes, caso o clearDeviceOwnerApp não conclua.
        if (fail.isNotEmpty()) App.prefs.releaseIncomplete = true
        // Por último, remove o próprio Device Owner.
        if (!step("clearDeviceOwnerApp") { dpm.clearDeviceOwnerApp(ctx.packageName) }) fail.add("clearDeviceOwnerApp")
        // The real owner state decides, not the step result. Throwing keeps the command
        // unconfirmed so it is resent.
        if (DeviceInfo.isDeviceOwner(ctx)) {
            AppLog.e("liberar_aparelho: app continua Device Owner (falhas: ${fail.joinToString()}); nova tentativa no reenvio")
            throw IllegalStateException("Device Owner não foi removido")
        }
        // Não é mais owner: marca liberado para que um reapply posterior
        // não regrida as restrições.
        App.prefs.deviceReleased = true
        // Remove o active admin.
        runCatching { if (dpm.isAdminActive(a)) dpm.removeActiveAdmin(a) }
            .onFailure { fail.add("removeActiveAdmin"); AppLog.w("Device Owner: removeActiveAdmin falhou", it) }
        // Pendente enquanto algum passo tiver falhado.
        App.prefs.releaseIncomplete = fail.isNotEmpty()
        if (fail.isNotEmpty()) {
            AppLog.e("liberar_aparelho: Device Owner removido, mas houve falha em: ${fail.joinToString()}; sem confirmação, nova tentativa no reenvio")
            // Throws even though ownership is gone. The resend then takes the non-owner branch,
            // which retries the pending steps once and confirms.
            throw IllegalStateException("liberar_aparelho com falhas: ${fail.joinToString()}")
        }
        AppLog.i("liberar_aparelho: Device Owner removido; aparelho voltou ao normal")
    }

    /** Executa um passo e loga a falha sem propagar. Retorna se o passo teve sucesso. */
    private inline fun step(name: String, block: () -> Unit): Boolean =
        runCatching { block() }.onFailure { AppLog.w("Device Owner: $name falhou", it) }.isSuccess
}
