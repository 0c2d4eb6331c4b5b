package br.com.calvenex.rota.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import br.com.calvenex.rota.App
import br.com.calvenex.rota.BuildConfig
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.UpdateInfo
import br.com.calvenex.rota.net.Api
import br.com.calvenex.rota.net.ApiResult
import br.com.calvenex.rota.notify.Notifs
import br.com.calvenex.rota.util.AppLog
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Atualização automática — baixa o APK, confere sha256 e assinatura e o
 * oferece ao sistema para instalar. Em coletor Device Owner a instalação é
 * silenciosa.
 */
object Updater {

    /** Replay da última versão anunciada em uma execução anterior (persiste). */
    fun restore() {
        val json = App.prefs.updateJson ?: return
        // Malformed saved JSON is swallowed here and leaves updateAvailable untouched. A missing
        // "codigo" reads as 0, which is never newer than this build.
        runCatching {
            val o = JSONObject(json)
            val info = UpdateInfo(
                codigo = o.optInt("codigo"), nome = o.optString("nome"),
                url = o.optString("url"), sha256 = o.optString("sha256"),
                obrigatoria = o.optBoolean("obrigatoria"), notas = o.optString("notas"),
            )
            // Reexibe só se for mais nova que a versão em uso agora.
            LiveState.updateAvailable.value = if (info.codigo > BuildConfig.VERSION_CODE) info else null
        }
    }

    /**
     * Sets both the live value and the saved copy, so restore() can replay it after a restart.
     */
    fun remember(info: UpdateInfo) {
        LiveState.updateAvailable.value = info
        save(info)
    }

    private fun save(info: UpdateInfo) {
        App.prefs.updateJson = JSONObject()
            .put("codigo", info.codigo).put("nome", info.nome).put("url", info.url)
            .put("sha256", info.sha256).put("obrigatoria", info.obrigatoria).put("notas", info.notas)
            .toString()
    }

    /** Resultado da aplicação de um anúncio de versão. */
    enum class Apply { UP_TO_DATE, COMMITTED, FAILED }

    /**
     * Consulta o backend e aplica a versão (baixar → conferir → oferecer ao
     * sistema). `onCommit` é repassado ao instalador e chamado logo antes do
     * commit da sessão.
     */
    fun checkAndApply(
        ctx: Context,
        force: Boolean = false,
        onCommit: ((versionCode: Int) -> Unit)? = null,
    ): Apply {
        when (val r = Api.versao()) {
            is ApiResult.Ok -> {
                val status = r.body
                val info = UpdateInfo(
                    codigo = status.optInt("codigo"), nome = status.optString("nome"),
                    url = status.optString("url"), sha256 = status.optString("sha256"),
                    obrigatoria = status.optBoolean("obrigatoria"), notas = status.optString("notas"),
                )
                // Only the "not newer" branch clears both live and saved state. A newer code with no
                // url keeps the old announcement.
                return when {
                    info.codigo > BuildConfig.VERSION_CODE && info.url.isNotBlank() ->
                        if (onVersionInfo(ctx, info, force, onCommit)) Apply.COMMITTED else Apply.FAILED
                    info.codigo > BuildConfig.VERSION_CODE ->
                        run { AppLog.w("versão ${info.codigo} anunciada sem url: não instalada"); Apply.FAILED }
                    else -> { LiveState.updateAvailable.value = null; App.prefs.updateJson = null; Apply.UP_TO_DATE }
                }
            }
            else -> AppLog.w("checagem de versão falhou")
        }
        return Apply.FAILED
    }

    /**
     * Aplica um anúncio de versão: baixa o APK e instala já (Device Owner,
     * toque do entregador ou auto-update em segundo plano) ou, na primeira vez
     * que a versão aparece, só avisa por notificação.
     */
    fun onVersionInfo(
        ctx: Context,
        info: UpdateInfo,
        force: Boolean = false,
        onCommit: ((versionCode: Int) -> Unit)? = null,
    ): Boolean {
        val appCtx = ctx.applicationContext
        // Read the previous announcement before overwriting it, because the checks below compare
        // against it. It counts only once its package was downloaded, so a failed download is
        // tried again.
        val jaAnunciada = LiveState.updateAvailable.value?.takeIf { it.codigo == App.prefs.updateApkCodigo }
        LiveState.updateAvailable.value = info
        save(info)

        val deviceOwner = DeviceInfo.isDeviceOwner(appCtx)
        // Only on API 31+, where USER_ACTION_NOT_REQUIRED can be requested. Any failure counts as
        // "cannot".
        val podeAutoInstalar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            runCatching { appCtx.packageManager.canRequestPackageInstalls() }.getOrDefault(false)
        val agora = System.currentTimeMillis()
        // Allows at most one automatic attempt per 30 minutes. With the last attempt at t, the
        // next is allowed only after t + 1_800_000 ms.
        val automatica = podeAutoInstalar && !appInForeground() &&
            (agora - lastAutoAttempt) > 30 * 60_000L

        if (!deviceOwner && !force && !automatica) {
            // A version already announced, with no owner, force or automatic path, returns without
            // downloading. The notification therefore fires once per versionCode.
            if (jaAnunciada?.codigo == info.codigo) return false   // já avisada sem clicar
        }
        val apk = ensureDownloaded(appCtx, info) ?: return false

        // Device Owner / toque do entregador → instala já, em qualquer tela.
        if (deviceOwner || force) {
            return install(appCtx, apk, info.sha256, targetCode = info.codigo, onCommit = onCommit)
        }
        // Auto-update (Android 12+) só quando o app está em segundo plano: não
        // interrompe o entregador no meio da tela.
        if (automatica) {
            lastAutoAttempt = agora
            AppLog.i("atualização automática para ${info.nome} (app em segundo plano)")
            return install(appCtx, apk, info.sha256, targetCode = info.codigo, onCommit = onCommit)
        }
        if (jaAnunciada?.codigo != info.codigo) {
            Notifs.update(appCtx, "Nova versão do Prime Rota",
                "Versão ${info.nome} pronta. Ela instala sozinha quando o app estiver em segundo plano.", null)
        }
        return false
    }

    /** true se o app está visível (pelo menos STARTED). */
    private fun appInForeground(): Boolean = runCatching {
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }.getOrDefault(true)   // em dúvida, trata como em uso

    /**
     * Held in memory only. It resets when the process restarts, so the first background check
     * after a restart may auto-install.
     */
    @Volatile private var lastAutoAttempt = 0L

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536); var r: Int
            while (ins.read(buf).also { r = it } > 0) md.update(buf, 0, r)
        }
        // Produces lowercase hex. Every comparison ignores case, so an uppercase sha256 from the
        // server still matches.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // Serializa os downloads: duas checagens simultâneas não escrevem no mesmo arquivo.
    private val lock = Any()

    /** Baixa o APK (com progresso) e confere o sha256. Devolve o arquivo
     * pronto pra instalar, ou null com o motivo no status. Reaproveita o APK
     * já baixado se o sha256 confere. */
    fun ensureDownloaded(ctx: Context, info: UpdateInfo): File? = synchronized(lock) {
        if (info.sha256.isBlank()) {
            LiveState.updateStatus.value = "Atualização sem sha256: não instalada por segurança."
            return null
        }
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // Mantém só o APK desta versão (apaga antigos).
        val apk = File(dir, "rota-${info.codigo}.apk")
        // Checked before the wipe below, which would otherwise delete a good cached APK.
        if (apk.exists() && sha256(apk).equals(info.sha256, true)) return apk
        // Removes every file in the directory, including a partial or corrupt APK of this same
        // version.
        dir.listFiles()?.forEach { it.delete() }

        LiveState.updateStatus.value = "Baixando versão ${info.nome}…"
        // Stays -1 while the total size is unknown, since the callback updates only when total >
        // 0.
        LiveState.updateProgress.value = -1f
        val erro = try {
            Api.download(info.url, apk) { got, total ->
                if (total > 0) {
                    // Example: got = 512, total = 2048 gives 0.25, shown as "25%". The clamp keeps
                    // the value at 1 if got exceeds total.
                    val frac = (got.toFloat() / total).coerceIn(0f, 1f)
                    LiveState.updateProgress.value = frac
                    LiveState.updateStatus.value = "Baixando versão ${info.nome}… ${(frac * 100).toInt()}%"
                }
            }
        } finally {
            // Clears progress even when download throws. The exception still leaves
            // ensureDownloaded.
            LiveState.updateProgress.value = null
        }
        if (erro != null) { LiveState.updateStatus.value = erro; return null }
        if (!sha256(apk).equals(info.sha256, true)) {
            apk.delete()
            LiveState.updateStatus.value = "Arquivo baixado não confere (sha256). Tentaremos de novo."
            AppLog.w("sha256 do APK não confere")
            return null
        }
        // Saved only after the hash matches, so the stored path always points to a verified file.
        App.prefs.updateApkPath = apk.absolutePath
        App.prefs.updateApkCodigo = info.codigo
        LiveState.updateStatus.value = "Versão ${info.nome} pronta para instalar."
        return apk
    }

    /** true se pode instalar: Device Owner ou permissão de instalar apps desconhecidos. */
    fun canInstall(ctx: Context): Boolean =
        DeviceInfo.isDeviceOwner(ctx) ||
            ctx.packageManager.canRequestPackageInstalls()

    /** Pede ao usuário a permissão "instalar apps desconhecidos" pro app. */
    fun unknownSourcesIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))

    /** Fingerprints sha-256 dos certificados de assinatura. */
    private fun certDigests(sigs: Array<Signature>?): Set<String> =
        (sigs ?: emptyArray()).map { s ->
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                .joinToString("") { b -> "%02x".format(b) }
        }.toSet()

    // API <28 usa signatures.
    @Suppress("DEPRECATION")
    private fun signers(pkg: PackageInfo?): Set<String> {
        if (pkg == null) return emptySet()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            certDigests(pkg.signingInfo?.apkContentsSigners)
        } else {
            certDigests(pkg.signatures)
        }
    }

    /**
     * Confere o APK antes de instalar: sha256, mesmo pacote, versão maior que a
     * atual e mesma assinatura do app instalado. null = aprovado; senão, o
     * motivo da recusa.
     */
    fun verifyApk(ctx: Context, apk: File, expectedSha: String): String? {
        if (!apk.exists()) return "arquivo ausente"
        // The hash is checked again at install time, because the cached file may have changed
        // since download. A blank expected hash is refused.
        if (expectedSha.isBlank() || !sha256(apk).equals(expectedSha, true)) {
            return "sha256 não confere"
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val entrante = ctx.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: return "APK ilegível"
        if (entrante.packageName != ctx.packageName) {
            return "pacote diferente (${entrante.packageName})"
        }
        val vEntrante = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) entrante.longVersionCode
            else @Suppress("DEPRECATION") entrante.versionCode.toLong()
        if (vEntrante <= BuildConfig.VERSION_CODE) {
            return "versão $vEntrante não é maior que a atual ${BuildConfig.VERSION_CODE}"
        }
        val instalado = ctx.packageManager.getPackageInfo(ctx.packageName, flags)
        val atuais = signers(instalado)
        val novos = signers(entrante)
        // Both sets must be non-empty. Otherwise two empty sets would compare equal and pass.
        return if (atuais.isNotEmpty() && novos.isNotEmpty() && atuais == novos) null
               else "assinatura diferente da do app instalado"
    }

    /** Verifica origem e instala; `targetCode` (0 = desconhecido) só é
     * repassado a `onCommit` depois da conferência. */
    fun install(ctx: Context, apk: File, expectedSha: String, targetCode: Int = 0, onCommit: ((versionCode: Int) -> Unit)? = null): Boolean {
        // Any exception during verification counts as a refusal, so the APK is deleted and the
        // saved path cleared.
        val recusa = try { verifyApk(ctx, apk, expectedSha) } catch (e: Throwable) {
            "falha na conferência: ${e.javaClass.simpleName}"
        }
        if (recusa != null) {
            AppLog.w("atualização recusada antes de instalar: $recusa")
            runCatching { apk.delete() }
            App.prefs.updateApkPath = null
            App.prefs.updateApkCodigo = 0
            LiveState.updateStatus.value = "Atualização recusada ($recusa). Tentaremos de novo."
            return false
        }
        return installVerified(ctx, apk, targetCode, onCommit)
    }

    /** Instalador de sessão: USER_ACTION_NOT_REQUIRED no A12+ e
     * requestUpdateOwnership em API 34+. true = sessão enviada ao SO; o
     * resultado é assíncrono (InstallResultReceiver). */
    private fun installVerified(ctx: Context, apk: File, targetCode: Int, onCommit: ((versionCode: Int) -> Unit)?): Boolean = try {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            // A failure here is ignored, and the session proceeds without the ownership request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) runCatching { setRequestUpdateOwnership(true) }
        }
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            try {
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes before commit.
                    session.fsync(out)
                }
                // MUTABLE exige API 31.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // FLAG_MUTABLE lets the system add the result extras. The fixed request code 77 with
                // UPDATE_CURRENT reuses one PendingIntent slot.
                val pi = PendingIntent.getBroadcast(
                    ctx, 77, Intent(ctx, InstallResultReceiver::class.java), flags)
                // Runs before commit so the pending version is recorded first. A failure is logged and
                // does not stop the commit.
                onCommit?.let { runCatching { it(targetCode) }.onFailure { t -> AppLog.w("pendente de atualização não gravado", t) } }
                session.commit(pi.intentSender)
            } catch (e: Throwable) {
                // A session that was not committed is dropped, so it does not stay staged.
                runCatching { session.abandon() }
                throw e
            }
        }
        LiveState.updateStatus.value = "Instalando…"
        // true means the session was committed. The install result arrives later in
        // InstallResultReceiver.
        true
    } catch (e: Throwable) {
        AppLog.e("instalação falhou", e)
        LiveState.updateStatus.value = "Não consegui instalar: ${e.javaClass.simpleName}"
        false
    }

    /** Entregador tocou "atualizar": garante APK e instala. Devolve a
     * mensagem se falhou (null = instalando agora). APK já baixado é
     * reaproveitado — não baixa de novo. */
    fun userInstall(ctx: Context): String? {
        val info = LiveState.updateAvailable.value ?: return "Nenhuma atualização disponível."
        val apk = ensureDownloaded(ctx, info)
            ?: return LiveState.updateStatus.value.ifBlank { "Não consegui baixar." }
        // No targetCode or onCommit is passed, so a user-triggered install records no pending
        // version.
        return if (install(ctx, apk, info.sha256)) null else LiveState.updateStatus.value
    }
}
