package br.com.calvenex.rota

import android.app.NotificationManager
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import br.com.calvenex.rota.data.Events
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.sync.SyncManager
import br.com.calvenex.rota.ui.MainActivity
import br.com.calvenex.rota.update.UpdateBlock
import br.com.calvenex.rota.update.UpdateGate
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val backend = Backend()
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    @Before fun pointAtStandIn() {
        App.prefs.serverUrl = backend.url
        // A new process starts with no announcement in memory (LiveState outlives a test here).
        LiveState.updateAvailable.value = null
        LiveState.updateStatus.value = ""
    }
    @After fun stop() = backend.close()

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
        backend.versao!!.put("sha256", "0".repeat(64))
        ActivityScenario.launch(MainActivity::class.java).use {
            val ui = Ui()
            ui.login()
            ui.waitUntil("sha256 refusal") { LiveState.updateStatus.value.contains("não confere (sha256)") }
            assertNull(App.prefs.updateApkPath)
            assertTrue(File(App.instance.cacheDir, "updates").listFiles().orEmpty().isEmpty())
        }
    }

    @Test
    fun mandatoryUpdateBlocksUntilTheServerAllowsTheVersion() {
        backend.anunciar(7, "1.0.6", apk)
        ActivityScenario.launch(MainActivity::class.java).use {
            val ui = Ui()
            ui.login()
            ui.waitFor("Última sincronização")
            backend.minimo = 7
            Events.enqueue("ocorrencia", JSONObject().put("texto", "guardada"))
            ui.menu("Sincronizar agora")
            ui.waitFor("Atualização obrigatória")
            assertTrue(ui.has("Versão instalada: 1.0.5 (6)"))
            assertTrue(ui.has("Versão nova: 1.0.6 (7)"))
            assertEquals(1, Queues.events.count())
            assertTrue(UpdateGate.Required.parse(App.prefs.updateRequiredJson) != null)

            // Meanwhile the sync does not talk to the server.
            val before = backend.requests.size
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
    }
}
