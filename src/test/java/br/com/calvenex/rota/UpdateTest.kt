/*
 * Drives the app's self-update paths under Robolectric. A per-test Backend announces a version and
 * serves its archive, MainActivity is driven through Ui, and the package-manager shadow is set to
 * report what the host reads from the installed app and from the downloaded file. The end-to-end
 * tests cover download with its sha256 check, the mandatory-update block and how it lifts, install
 * through the session answers given by Installer, refusal of packages that are not this app's next
 * version, and acknowledgement of a remote update command. The remaining tests call UpdateGate and
 * UpdateAck directly with fixed numbers. pointAtStandIn resets shared state before each test, and
 * stop closes the server and withdraws the install permission afterwards.
 */
package br.com.calvenex.rota

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import br.com.calvenex.rota.data.Events
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.sync.SyncManager
import br.com.calvenex.rota.sync.UpdateAck
import br.com.calvenex.rota.ui.MainActivity
import br.com.calvenex.rota.update.UpdateBlock
import br.com.calvenex.rota.update.UpdateGate
import br.com.calvenex.rota.update.Updater
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Backend
import stubs.Installer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * JUnit 4 creates one instance per test method, so each test gets its own Backend on a fresh
     * loopback port, with its own queued commands and stored events.
     */
    private val backend = Backend()
    /**
     * A fixed 200,000-byte payload whose bytes cycle through 0..250, so the saved download can be
     * compared byte for byte with assertArrayEquals.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    @Before fun pointAtStandIn() {
        Installer.committed = null
        // Every request the app makes (login, sync, /versao, download) goes to this test's Backend
        // instead of whatever URL an earlier test left in prefs.
        App.prefs.serverUrl = backend.url
        // A new process starts with no announcement in memory (LiveState outlives a test here).
        LiveState.updateAvailable.value = null
        LiveState.updateStatus.value = ""
    }
    @After fun stop() {
        backend.close()
        // Robolectric keeps this permission from one test to the next.
        shadowOf(App.instance.packageManager).setCanRequestPackageInstalls(false)
    }

    /**
     * The driver has allowed installs, and the host reads from the installed app and from the downloaded archive:
     * package, version, signing certificate.
     */
    private fun hostReads(pacote: String = App.instance.packageName, codigo: Long = 7, cert: String = "calvenex") {
        // Builds a PackageInfo with the given package name, version code and a single signature
        // made from the string's bytes, which is what the refusal cases below vary.
        fun info(p: String, v: Long, c: String) = PackageInfo().apply {
            packageName = p; longVersionCode = v
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(c.toByteArray()))) }
        }
        val pm = shadowOf(App.instance.packageManager)
        pm.setCanRequestPackageInstalls(true)
        // The installed app reads as code 6 signed "calvenex", matching "Versão instalada: 1.0.5
        // (6)"; with the defaults the archive reads as code 7 with the same package and signature,
        // so only then does it pass as the next version.
        pm.getInternalMutablePackageInfo(App.instance.packageName).signingInfo = info(App.instance.packageName, 6, "calvenex").signingInfo
        // The archive info is keyed by the path updates/rota-7.apk under the cache dir, the same
        // file the refusal test writes, so it applies to the download of code 7.
        pm.setPackageArchiveInfo(File(App.instance.cacheDir, "updates/rota-7.apk").absolutePath, info(pacote, codigo, cert))
    }

    /** Logged in, with version 1.0.6 (7) announced and a package the host reads as this app's next version. */
    private fun withInstallableUpdate(steps: (Ui) -> Unit) {
        backend.anunciar(7, "1.0.6", apk)
        hostReads()
        // steps run while the scenario is still open and after login, and use closes the activity
        // once they return.
        ActivityScenario.launch(MainActivity::class.java).use { Ui().apply { login() }.let(steps) }
    }

    /** Logged in with version 1.0.6 (7) announced and an event queued; the stand-in then demands 7, and a sync blocks. */
    private fun blocked(steps: (ActivityScenario<MainActivity>, Ui) -> Unit) {
        backend.anunciar(7, "1.0.6", apk)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val ui = Ui()
            ui.login()
            // Raising minimo only after the first sync means login and that sync pass the 426 gate
            // at code 6; only the menu sync below meets the block.
            ui.waitFor("Última sincronização")
            backend.minimo = 7
            // This event stays queued while the block holds and is later expected on the server
            // (see backend.eventos in the mandatory test).
            Events.enqueue("ocorrencia", JSONObject().put("texto", "guardada"))
            ui.menu("Sincronizar agora")
            ui.waitFor("Atualização obrigatória")
            steps(scenario, ui)
        }
    }

    /**
     * Reads the "android.title" extra of every posted notification, so the update notice can be
     * found and counted.
     */
    private fun notices() = shadowOf(App.instance.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    @Test
    fun newerVersionIsDownloadedCheckedAndOffered() {
        backend.anunciar(7, "1.0.6", apk)
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use {
            val ui = Ui()
            ui.login()
            ui.waitFor("Nova versão 1.0.6 disponível.")
            assertTrue(ui.has("Atualizar agora"))
            ui.waitUntil("the notice") { "Nova versão do Prime Rota" in notices() }
            // updateApkPath is set once the download is kept, and its bytes must equal the served
            // payload exactly.
            assertArrayEquals(apk, File(App.prefs.updateApkPath!!).readBytes())
            assertEquals(1, notices().count { it == "Nova versão do Prime Rota" })
            // Without permission to install, "Atualizar agora" asks for it.
            ui.click("Atualizar agora")
            assertEquals("Permita instalar atualizações do Prime Rota e volte.", ShadowToast.getTextOfLatestToast())
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(App.instance).nextStartedActivity.action)
        }
    }

    @Test
    fun downloadThatDoesNotMatchItsSha256IsRemoved() {
        backend.anunciar(7, "1.0.6", apk)
        // Sixty-four zeros form a well-formed hex digest that differs from the one anunciar
        // computed, so the downloaded file fails its check.
        backend.versao!!.put("sha256", "0".repeat(64))
        ActivityScenario.launch(MainActivity::class.java).use {
            val ui = Ui()
            ui.login()
            ui.waitUntil("sha256 refusal") { LiveState.updateStatus.value.contains("não confere (sha256)") }
            assertNull(App.prefs.updateApkPath)
            // Both the stored path and the file are gone; orEmpty covers a missing updates
            // directory, for which listFiles returns null.
            assertTrue(File(App.instance.cacheDir, "updates").listFiles().orEmpty().isEmpty())
        }
    }

    @Test
    fun mandatoryUpdateBlocksUntilTheServerAllowsTheVersion() = blocked { scenario, ui ->
        assertTrue(ui.has("Versão instalada: 1.0.5 (6)"))
        assertTrue(ui.has("Versão nova: 1.0.6 (7)"))
        // Back sends the app to the background and leaves the block in place.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(shadowOf(it).isTaskMovedToBack) }
        assertTrue(ui.has("Atualização obrigatória"))
        assertEquals(1, Queues.events.count())
        assertTrue(UpdateGate.Required.parse(App.prefs.updateRequiredJson) != null)

        // Meanwhile the sync does not talk to the server.
        val before = backend.requests.size
        // While blocked, syncNow sends nothing until the retry interval has passed, so the request
        // count is unchanged.
        runBlocking { SyncManager.syncNow(App.instance) }
        assertEquals(before, backend.requests.size)

        backend.minimo = 0
        // Five minutes later (the app reads the wall clock).
        UpdateBlock::class.java.getDeclaredField("lastNetworkAttempt").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - UpdateGate.BLOCKED_RETRY_MS)
        runBlocking { SyncManager.syncNow(App.instance) }
        ui.waitFor("PRÓXIMA PARADA")
        assertFalse(ui.has("Atualização obrigatória"))
        assertTrue(backend.eventos.values.any { it.optString("texto") == "guardada" })
        assertNull(App.prefs.updateRequiredJson)
    }

    @Test
    fun verifiedPackageIsInstalledThroughASession() = withInstallableUpdate { ui ->
        ui.waitFor("Versão 1.0.6 pronta para instalar.")
        ui.click("Atualizar agora")
        ui.waitFor("Instalando…")
        val installerScreen = Intent("android.content.pm.action.CONFIRM_INSTALL")
        Installer.answer(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, installerScreen))
        ui.waitFor("Confirme a instalação na tela do Android.")
        assertEquals(installerScreen.action, shadowOf(App.instance).nextStartedActivity.action)
        Installer.answer(PackageInstaller.STATUS_SUCCESS)
        ui.waitFor("Atualizado.")
    }

    @Test
    fun packagesThatAreNotThisAppsNextVersionAreRefused() {
        val file = File(App.instance.cacheDir, "updates/rota-7.apk")
        backend.anunciar(7, "1.0.6", apk)
        // sha is the payload's real digest, so each refusal in the loop comes from what the host
        // reads, not from the checksum.
        val sha = backend.versao!!.getString("sha256")
        for ((motivo, host) in listOf<Pair<String, () -> Unit>>(
            "assinatura diferente" to { hostReads(cert = "outra") },
            "pacote diferente (com.outro)" to { hostReads(pacote = "com.outro") },
            "versão 6 não é maior" to { hostReads(codigo = 6) },
        )) {
            file.parentFile!!.mkdirs(); file.writeBytes(apk)
            // Each case changes one thing: the signing certificate, the package name, or a version
            // code of 6 that equals the installed one.
            host()
            assertFalse(Updater.install(App.instance, file, sha))
            // The actual status is the failure message, and startsWith allows further text after
            // the reason.
            assertTrue(LiveState.updateStatus.value, LiveState.updateStatus.value.startsWith("Atualização recusada ($motivo"))
            assertFalse(file.exists())
        }
    }

    @Test
    fun remoteUpdateIsAcknowledgedOnlyByTheNewVersion() = withInstallableUpdate { ui ->
        ui.waitFor("Última sincronização")
        // Queues an "atualizar" command for this device; the next sync hands it to the app, which
        // starts the install.
        backend.comando(App.prefs.deviceId, "atualizar")
        ui.menu("Sincronizar agora")
        ui.waitUntil("the install") { LiveState.updateStatus.value == "Instalando…" }
        // The pending acknowledgement targets code 7, so a sync while still at code 6 must not
        // send comando_ok.
        assertEquals(7, UpdateAck.Pending.parse(App.prefs.pendingUpdateAck)!!.target)
        runBlocking { SyncManager.syncNow(App.instance) }
        assertTrue(backend.eventos.values.none { it.optString("tipo") == "comando_ok" })
        // A failed install drops the pending acknowledgement.
        Installer.answer(PackageInstaller.STATUS_FAILURE)
        ui.waitUntil("ack dropped") { App.prefs.pendingUpdateAck == null }
        assertEquals("Instalação não concluída (1).", LiveState.updateStatus.value)
    }

    @Test
    fun blockFollowsTheServersMinimumAndRetriesSparingly() {
        val pacote = JSONObject().put("codigo", 8).put("url", "u").put("sha256", "s")
        // Arguments are the HTTP code, the body, installed code 6 and time 1; with no minimo, the
        // announced code 8 becomes the minimum.
        val first = UpdateGate.parse426(426, JSONObject().put("atualizar", true).put("versao", pacote), 6, 1L)!!
        // With no minimo the announced version is the minimum; without "atualizar", or met, nothing blocks.
        assertEquals(8, first.minimo)
        // No "atualizar" flag gives no block, even though minimo 7 is above 6; on the next line,
        // minimo 6 is already met by 6.
        assertNull(UpdateGate.parse426(426, JSONObject().put("minimo", 7), 6, 1L))
        assertNull(UpdateGate.parse426(426, JSONObject().put("atualizar", true).put("minimo", 6), 6, 1L))
        // A later 426 keeps when the block began and the complete package it named.
        val later = UpdateGate.merge(first, UpdateGate.parse426(426, JSONObject().put("atualizar", true).put("minimo", 7), 6, 2L)!!)
        assertEquals(Triple(7, 8, 1L), Triple(later.minimo, later.info.codigo, later.since))
        assertTrue(UpdateGate.installable(later.info, 6))
        // A package with an empty sha256 is never installable.
        assertFalse(UpdateGate.installable(later.info.copy(sha256 = ""), 6))
        // With the last attempt at 1,000 ms, a call at BLOCKED_RETRY_MS is 1,000 ms short of the
        // interval; at 1,000 + BLOCKED_RETRY_MS it is due.
        assertFalse(UpdateGate.networkDue(true, 1_000L, UpdateGate.BLOCKED_RETRY_MS))
        assertTrue(UpdateGate.networkDue(true, 1_000L, 1_000L + UpdateGate.BLOCKED_RETRY_MS))
        // Retries 1 to 3 wait 5, 15 and 30 s; a fourth gets null, which ends the automatic retries
        // (see the last test).
        assertEquals(listOf(5_000L, 15_000L, 30_000L, null), (1..4).map { UpdateGate.autoRetryDelayMs(it) })
    }

    @Test
    fun updateAckWaitsForTheTargetVersionForAnHour() {
        val acked = mutableListOf<String>()
        var cleared = 0
        // Command "9" targets code 7 and was created at `at`; now is 10 × TTL_MS; acked collects
        // the acknowledged ids and cleared counts the clears.
        fun resolve(code: Int, at: Long) = UpdateAck.resolve(UpdateAck.Pending("9", 7, at), code, 10 * UpdateAck.TTL_MS,
            ack = { acked.add(it) }, markHandled = {}, clear = { cleared++ }, log = {})
        // Still at code 6 one minute after creation, within TTL, so it keeps waiting and nothing
        // is cleared.
        assertEquals(UpdateAck.Outcome.WAITING, resolve(6, 10 * UpdateAck.TTL_MS - 60_000))
        // Created 2 × TTL_MS before now and still at 6, so it expires and is cleared without an
        // acknowledgement.
        assertEquals(UpdateAck.Outcome.EXPIRED, resolve(6, 8 * UpdateAck.TTL_MS))
        // At code 7 it is acknowledged even though just as old; together with the expiry, that
        // makes two clears.
        assertEquals(UpdateAck.Outcome.ACKED, resolve(7, 8 * UpdateAck.TTL_MS))
        assertEquals(listOf("9"), acked)
        assertEquals(2, cleared)
    }

    @Test
    fun mandatoryInstallAsksForPermissionThenRetriesByItself() = blocked { scenario, ui ->
        ui.click("Atualizar agora")
        ui.waitFor("Permita \"Instalar apps desconhecidos\"")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(App.instance).nextStartedActivity.action)
        // The driver grants it and comes back; the package read is signed by someone else.
        scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        hostReads(cert = "outra")
        scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        // Each failure is retried after 5, 15 and 30 s; the last error stays.
        for (s in listOf(5, 15, 30)) ui.waitFor("Nova tentativa em $s s…", 20_000)
        ui.waitFor("Tentar de novo", 40_000)
        assertTrue(ui.has("Atualização recusada (assinatura diferente"))
    }
}
