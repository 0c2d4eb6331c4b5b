/*
 * Covers crash handling and device-owner policy under Robolectric. The default uncaught-exception
 * handler writes a line to app.log in filesDir and records a crash time in App.prefs. The count of
 * recent crashes then decides what happens: with three, login leads to a safe-mode screen instead
 * of tracking. With four, crashLoopBlocked is set until the app opens. The last test makes the app
 * device owner and checks the restrictions applied on admin enable. It then releases the device
 * through a backend command fetched by a sync, and confirms the next sync acknowledges that
 * command.
 */
package br.com.calvenex.rota

import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.UserManager
import androidx.test.core.app.ActivityScenario
import br.com.calvenex.rota.admin.AdminReceiver
import br.com.calvenex.rota.location.LocationService
import br.com.calvenex.rota.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val backend = Backend()
    private val app get() = App.instance

    @Before fun pointAtStandIn() { App.prefs.serverUrl = backend.url }
    @After fun stop() = backend.close()

    @Test
    fun uncaughtExceptionIsLoggedAndRecorded() {
        // runCatching swallows anything the handler rethrows, so the test can go on to check the
        // log and the crash record.
        runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("falha")) }
        assertTrue(File(app.filesDir, "app.log").readText().contains("FALHA não tratada em ${Thread.currentThread().name}"))
        // recentCrashes is given the current time, so the crash just recorded falls inside its
        // window.
        assertEquals(1, App.prefs.recentCrashes(System.currentTimeMillis()))
    }

    @Test
    fun threeCrashesStartInSafeModeUntilTryAgain() {
        // Location is granted so that LocationService can start once safe mode is left, and the
        // test can observe that start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // What three crashes of the process leave behind (the handler above records each one).
        val now = System.currentTimeMillis()
        // Records crashes at now, now minus 30 s and now minus 60 s.
        repeat(3) { App.prefs.recordCrash(now - it * 30_000L) }
        ActivityScenario.launch(MainActivity::class.java).use {
            val ui = Ui()
            ui.login()
            ui.waitFor("O app fechou com erro algumas vezes.")
            // While the safe-mode screen is shown, no service has been started.
            assertEquals(null, shadowOf(app).nextStartedService)
            ui.click("Tentar de novo")
            // Tapping retry clears the crash record, and only then does LocationService start.
            assertEquals(0, App.prefs.recentCrashes(System.currentTimeMillis()))
            assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }

    @Test
    fun aFourthCrashBlocksTrackingUntilTheAppOpens() {
        val now = System.currentTimeMillis()
        // Records crashes at now and at 1, 2 and 3 minutes earlier. This sets crashLoopBlocked
        // before any activity exists.
        repeat(4) { App.prefs.recordCrash(now - it * 60_000L) }
        assertTrue(App.prefs.crashLoopBlocked)
        ActivityScenario.launch(MainActivity::class.java).use { Ui().waitFor("Entrar") }
        // Reaching the login screen is enough to clear the block.
        assertFalse(App.prefs.crashLoopBlocked)
    }

    @Test
    fun deviceOwnerIsRestrictedThenReleasedByCommand() {
        val admin = ComponentName(app, AdminReceiver::class.java)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val users = app.getSystemService(UserManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(admin)
        // As Android does once the app becomes device owner.
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        // Runs the main looper so the broadcast reaches AdminReceiver before the policy checks
        // below.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_LOCATION))
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, app.packageName, Manifest.permission.CAMERA))
        ActivityScenario.launch(MainActivity::class.java).use {
            val ui = Ui()
            ui.login()
            assertFalse(App.prefs.onboardingDone) // the permissions screen was skipped
            // Queues a release command for this device on the backend. Its id is kept so the test
            // can match the acknowledgement later.
            val id = backend.comando(App.prefs.deviceId, "liberar_aparelho")
            ui.menu("Sincronizar agora")
            // Handling the release gives up device ownership and lifts the location restriction,
            // as asserted below.
            ui.waitUntil("release") { App.prefs.deviceReleased }
            assertFalse(dpm.isDeviceOwnerApp(app.packageName))
            assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_LOCATION))
            ui.waitFor("Sincronizado.")
            // A second sync sends the comando_ok event carrying this command's id, and the backend
            // stores it among eventos.
            ui.menu("Sincronizar agora")
            ui.waitUntil("ack") { backend.eventos.values.any { it.optString("tipo") == "comando_ok" && it.optLong("comando_id") == id } }
        }
    }
}
