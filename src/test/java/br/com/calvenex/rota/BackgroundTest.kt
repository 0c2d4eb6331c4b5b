package br.com.calvenex.rota

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.location.LocationService
import br.com.calvenex.rota.location.LocationWatch
import br.com.calvenex.rota.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val backend = Backend()
    private val app get() = App.instance

    @Before fun setUp() {
        App.prefs.serverUrl = backend.url
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // A new process has sent no location notice yet (LocationWatch outlives a test here).
        LocationWatch::class.java.getDeclaredField("lastNotifyAt").apply { isAccessible = true }.setLong(null, 0L)
    }
    @After fun stop() = backend.close()

    /** An event queued on the phone or already delivered to the stand-in by a sync. */
    private fun event(tipo: String) = (Queues.events.snapshot() + backend.eventos.values).firstOrNull { it.optString("tipo") == tipo }

    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun trackingStartsAfterLoginAndAgainAtBoot() {
        ActivityScenario.launch(MainActivity::class.java).use { Ui().login() }
        assertEquals(LocationService::class.java.name, startedService())
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        Ui().idle()
        assertEquals(LocationService::class.java.name, startedService())
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync-agora").get().isNotEmpty())
    }

    @Test
    fun locationSwitchedOffAndOnIsReported() {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val ui = Ui()
            ui.login()
            // The driver leaves for the settings, switches location off and comes back.
            scenario.moveToState(Lifecycle.State.STARTED)
            lm.setLocationEnabled(false)
            scenario.moveToState(Lifecycle.State.RESUMED)
            ui.waitFor("A localização está desligada ou sem permissão.")
            ui.waitUntil("localizacao_desligada") { event("localizacao_desligada") != null }
            assertEquals("gps_desligado", event("localizacao_desligada")!!.getString("motivo"))
            ui.waitUntil("location notice") { notices.getNotification(3) != null }
            scenario.moveToState(Lifecycle.State.STARTED)
            lm.setLocationEnabled(true)
            scenario.moveToState(Lifecycle.State.RESUMED)
            ui.waitUntil("localizacao_ligada") { event("localizacao_ligada") != null }
            ui.waitUntil("notice gone") { notices.getNotification(3) == null }
        }
    }
}
