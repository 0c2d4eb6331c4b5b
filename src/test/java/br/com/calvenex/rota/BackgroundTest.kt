/*
 * Runs the app under Robolectric against a local Backend whose url replaces the server address.
 * Location and notification permissions are granted before each test. The end-to-end tests log in
 * through Ui, take the service that MainActivity asked to start, build it with Robolectric and
 * feed it simulated fixes. They then watch queued events, notifications, alarm volume and the
 * requests the backend receives. Events are looked for both in the phone's queue and among those
 * the backend already holds, because a sync can move them at any point. The later tests call the
 * trackers, Geo, LocationPolicy, AlarmVolume and JsonListStore directly and check fixed numbers.
 */
package br.com.calvenex.rota

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.os.Looper
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.location.LocationManager
import android.media.AudioManager
import android.media.RingtoneManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.alarm.AlarmActivity
import br.com.calvenex.rota.alarm.AlarmVolume
import br.com.calvenex.rota.core.ArrivalTracker
import br.com.calvenex.rota.core.Geo
import br.com.calvenex.rota.core.LatLng
import br.com.calvenex.rota.core.LocationPolicy
import br.com.calvenex.rota.core.OffRouteTracker
import br.com.calvenex.rota.data.JsonListStore
import br.com.calvenex.rota.location.LocationService
import br.com.calvenex.rota.location.LocationWatch
import br.com.calvenex.rota.ui.MainActivity
import br.com.calvenex.rota.sync.SyncManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import stubs.Backend
import java.io.File
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own Backend, which
     * stop closes afterwards.
     */
    private val backend = Backend()
    /**
     * A getter, so App.instance is read at each use instead of being captured when the test object
     * is built.
     */
    private val app get() = App.instance

    @Before fun setUp() {
        // Set before any activity starts, so every Api call in the test reaches this backend.
        App.prefs.serverUrl = backend.url
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // A new process has sent no location notice yet (LocationWatch outlives a test here).
        LocationWatch::class.java.getDeclaredField("lastNotifyAt").apply { isAccessible = true }.setLong(null, 0L)
    }
    /**
     * Closes the backend after every test, whether it passed or failed.
     */
    @After fun stop() = backend.close()

    /** Events queued on the phone or already delivered to the stand-in by a sync. */
    private fun all() = Queues.events.snapshot() + backend.eventos.values

    /**
     * The first match wins, and queue entries come before backend entries, so a copy still on the
     * phone is returned first.
     */
    private fun event(tipo: String) = all().firstOrNull { it.optString("tipo") == tipo }

    /**
     * nextStartedService takes the oldest recorded service intent off the list. Each call uses one
     * up, and it returns null once none are left.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun trackingStartsAfterLoginAndAgainAtBoot() {
        // Logging in is what asks for LocationService. The check right after it reads the first
        // intent recorded.
        ActivityScenario.launch(MainActivity::class.java).use { Ui().login() }
        assertEquals(LocationService::class.java.name, startedService())
        // Cleared so that the next check sees only a start that follows the boot broadcast.
        shadowOf(app).clearStartedServices()
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Lets the main looper deliver the broadcast before the check.
        Ui().idle()
        assertEquals(LocationService::class.java.name, startedService())
        val work = WorkManager.getInstance(app)
        // single() requires exactly one "sync-agora" entry. Its id is kept so the request made
        // after the network returns can be told apart.
        val atBoot = work.getWorkInfosForUniqueWork("sync-agora").get().single().id
        // The network comes back: Android tells every network callback.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities of a validated, unrestricted, trusted, non-VPN internet connection.
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN)
            .forEach { shadowOf(caps).addCapability(it) }
        // Requests are counted first, so only requests made after the network returns are checked
        // at the end.
        val before = backend.requests.size
        // Each registered callback gets onAvailable and then onCapabilitiesChanged, in that order,
        // for the active network.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!); it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        // Another sync is asked for, and WorkManager runs it.
        val asked = work.getWorkInfosForUniqueWork("sync-agora").get().single().id
        // A new id shows the unique work was replaced by a new request rather than left as the
        // boot one.
        assertNotEquals(atBoot, asked)
        // Waits for that worker to succeed, then looks for "POST /sync" only among the requests
        // made since the count.
        Ui().waitUntil("the worker") { work.getWorkInfoById(asked).get()?.state == WorkInfo.State.SUCCEEDED }
        assertTrue("POST /sync" in backend.requests.drop(before))
    }

    @Test
    fun trackingStopsItselfWhenNothingIsLeft() {
        ActivityScenario.launch(MainActivity::class.java).use {
            Ui().login()
            // Meanwhile the office marks every stop of the day delivered.
            val roteiros = backend.rotas.getValue("ABC1D23").getJSONArray("roteiros")
            for (r in 0 until roteiros.length()) roteiros.getJSONObject(r).getJSONArray("paradas").let { p ->
                for (i in 0 until p.length()) p.getJSONObject(i).put("status", "entregue")
            }
            // Builds the service from the intent MainActivity sent, then calls create and
            // startCommand with flags 0 and startId 1, as Android would.
            val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            try {
                // Three passes of its one-minute loop find nothing pending.
                Ui().waitUntil("the service stops", 200_000) { shadowOf(service.get()).isStoppedBySelf }
            } finally {
                // Destroying in finally tears the service down even when the wait fails.
                service.destroy()
            }
        }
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
            // Notification id 3 is the one this test treats as the location notice. It must appear
            // while location is off and disappear once location is back.
            ui.waitUntil("location notice") { notices.getNotification(3) != null }
            scenario.moveToState(Lifecycle.State.STARTED)
            lm.setLocationEnabled(true)
            scenario.moveToState(Lifecycle.State.RESUMED)
            ui.waitUntil("localizacao_ligada") { event("localizacao_ligada") != null }
            ui.waitUntil("notice gone") { notices.getNotification(3) == null }
        }
    }

    @Test
    fun aDriveIsTrackedFromTheGpsFallback() {
        // On this route a stay of two seconds is an arrival.
        backend.rotas.getValue("ABC1D23").getJSONObject("config").put("permanencia_min_s", 2)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Starting at 2 lets the test see the volume raised to the maximum and later given back as
        // 2.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        // The phone's alarm sound, as the host plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(60_000, 0))
        ActivityScenario.launch(MainActivity::class.java).use {
            val ui = Ui()
            ui.login()
            // Android creates the service that MainActivity asked for.
            val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            try {
                assertEquals("Acompanhando as entregas de hoje.",
                    shadowOf(service.get()).lastForegroundNotification.extras.getString("android.text"))
                // Fused location never answers here: after two minutes the service listens to the GPS provider.
                ui.waitUntil("GPS fallback", 200_000) { lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
                // Each fix advances elapsedRealtimeNanos by 30 s with 8 m accuracy, so consecutive
                // fixes are 30 s apart in elapsed time while time carries the real clock.
                var seconds = 0L
                fun fix(lat: Double, lng: Double) {
                    seconds += 30
                    lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                        latitude = lat; longitude = lng; accuracy = 8f
                        time = System.currentTimeMillis(); elapsedRealtimeNanos = seconds * 1_000_000_000
                    })
                }
                // Blocks until an event of that type exists, then returns the first one event
                // finds.
                fun queued(tipo: String): JSONObject {
                    ui.waitUntil(tipo) { event(tipo) != null }
                    return event(tipo)!!
                }

                // Two fixes about 11 m apart, with a real pause longer than the two-second stay
                // set above.
                fix(-23.5020, -46.6250)
                Thread.sleep(2_100)
                fix(-23.5021, -46.6250)
                // The arrival notice, seen before the stop opens over Home and clears it.
                val deadline = Instant.now().plusSeconds(10)
                while (notices.allNotifications.none { it.extras.getString("android.title") == "Você chegou em Padaria Estrela" }) {
                    assertTrue("arrival notice", Instant.now() < deadline)
                    Thread.sleep(20)
                }
                // Both ids are checked against the backend's route data for that arrival.
                assertEquals(31, queued("chegada").getInt("retnid"))
                assertEquals(501, queued("chegada").getInt("cpvnid"))
                // The stop opens over Home.
                ui.waitFor("Pedido 9001 • Parada 1", 5_000)
                // Notification id 1 is the ongoing tracking notice, and its text names the next
                // stop and the pending count.
                assertEquals("Próxima: Padaria Estrela • 4 pendente(s)", notices.getNotification(1).extras.getString("android.text"))

                // On towards the second stop, without having marked the first.
                fix(-23.5040, -46.6310)
                assertEquals(501, queued("saida").getInt("cpvnid"))
                ui.waitUntil("how was it") { notices.allNotifications.any { it.extras.getString("android.title") == "Como foi a entrega em Padaria Estrela?" } }

                // 8 km away from the route.
                fix(-23.5100, -46.7300)
                fix(-23.5101, -46.7300)
                assertEquals(8.2, queued("fora_rota").getDouble("distancia_km"), 0.2)
                // Notification id 2 is the off-route alarm, and raising the alarm turns the alarm
                // stream up to its maximum.
                ui.waitUntil("alarm") { notices.getNotification(2) != null }
                assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
                // The sound ends by itself after a minute; the alarm stays.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
                assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
                val alarm = notices.getNotification(2)
                // Android draws the new activity's first frame.
                ShadowChoreographer.setPaused(false)
                // Launches AlarmActivity with the intent stored in the alarm notification's
                // contentIntent.
                ActivityScenario.launch<AlarmActivity>(shadowOf(alarm.contentIntent).savedIntent).use {
                    val alarmUi = Ui()
                    // Matches only the start of the distance text, enough to show the alarm screen
                    // reports the 8.x km reading.
                    alarmUi.waitFor("Você está a 8.")
                    alarmUi.click("Responder agora")
                    // Answering starts an activity whose intent carries open_pending = true.
                    assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("open_pending", false))
                }

                // Back near the route: a "volta_rota" event is expected, and the alarm
                // notification is removed.
                fix(-23.5100, -46.6500)
                queued("volta_rota")
                ui.waitUntil("alarm stopped") { notices.getNotification(2) == null }

                // The alarm's "Não justificar agora", sent from the notification.
                alarm.actions[1].actionIntent.send()
                queued("sem_justificativa")

                // Forces a sync, then waits until all five event types are on the backend. Six
                // fixes were fed above, so at least six points are expected there.
                runBlocking { SyncManager.syncNow(app) }
                ui.waitUntil("events on the server") {
                    listOf("chegada", "saida", "fora_rota", "volta_rota", "sem_justificativa").all { t -> backend.eventos.values.any { it.optString("tipo") == t } }
                }
                assertTrue(backend.pontos.size >= 6)
            } finally {
                service.destroy()
            }
        }
    }

    @Test
    fun arrivalNeedsTheStayAndDepartureTheWiderRadius() {
        val stop = listOf(ArrivalTracker.Stop(1, LatLng(-23.5, -46.6), resolved = false))
        val t = ArrivalTracker()
        val near = LatLng(-23.5005, -46.6) // about 55 m
        // Arguments are position, stops, radius 150 m, stay 60 s and time in ms. The first reading
        // inside the radius at 0 ms only starts the stay.
        assertEquals(emptyList<Long>(), t.update(near, stop, 150.0, 60, 0).arrivals)
        // At 60_000 ms the 60 s stay is met, so stop 1 arrives.
        assertEquals(listOf(1L), t.update(near, stop, 150.0, 60, 60_000).arrivals)
        // A later reading inside the radius does not report the same stop again.
        assertEquals(emptyList<Long>(), t.update(near, stop, 150.0, 60, 90_000).arrivals)
        // 200 m is outside the radius but not past 1.5 times it.
        assertEquals(emptyList<Long>(), t.update(LatLng(-23.5018, -46.6), stop, 150.0, 60, 100_000).departures)
        // About 333 m is past 1.5 × 150 = 225 m, so the departure is reported here.
        assertEquals(listOf(1L), t.update(LatLng(-23.503, -46.6), stop, 150.0, 60, 110_000).departures)
    }

    @Test
    fun offRouteNeedsTwoReadingsAndEndsBelowEightyPercent() {
        val o = OffRouteTracker()
        // Arguments are distance in m, limit in m, whether anything is pending, and time in ms.
        // One reading over the limit does not enter the off-route state, and the second does, with
        // an alarm.
        assertFalse(o.update(6000.0, 5000.0, true, 0).entered)
        assertEquals(OffRouteTracker.Decision(entered = true, left = false, alarm = true), o.update(6000.0, 5000.0, true, 1))
        // The alarm comes again only ten minutes later, and not while silenced.
        assertFalse(o.update(6000.0, 5000.0, true, 60_000).alarm)
        // With silencedUntil at 700_000 there is no alarm at 650_000, but there is one at 700_000.
        o.silencedUntil = 700_000
        assertFalse(o.update(6000.0, 5000.0, true, 650_000).alarm)
        assertTrue(o.update(6000.0, 5000.0, true, 700_000).alarm)
        // 4500 is 90% of 5000 and stays off-route. 3900 is 78%, below 80%, so the state is left.
        assertFalse(o.update(4500.0, 5000.0, true, 700_001).left)
        assertTrue(o.update(3900.0, 5000.0, true, 700_002).left)
        // Nothing pending ends it too.
        o.update(6000.0, 5000.0, true, 0); o.update(6000.0, 5000.0, true, 0)
        assertTrue(o.update(6000.0, 5000.0, false, 0).left)
    }

    @Test
    fun routeLineSkipsStopsWithoutAPlaceAndReturnsToBase() {
        val base = LatLng(-23.55, -46.63)
        // The NaN stop is dropped, and the line runs base → stop → base.
        val line = Geo.routeLine(base, listOf(LatLng(-23.50, -46.62), LatLng(Double.NaN, Double.NaN)))
        assertEquals(listOf(base, LatLng(-23.50, -46.62), base), line)
        // The midpoint of the leg lies on the line, so its distance is about 0 within 5 m.
        assertEquals(0.0, Geo.distanceToPolylineM(LatLng(-23.525, -46.625), line)!!, 5.0)
        // 0.01° of latitude is about 1113 m.
        assertEquals(1113.0, Geo.distanceM(LatLng(-23.5, -46.6), LatLng(-23.51, -46.6)), 2.0)
        assertNull(Geo.distanceToPolylineM(base, emptyList()))
    }

    @Test
    fun gpsFallbackAfterTwoMinutesAndOnlyPreciseFixesDecide() {
        // With 0 and 1_000 as the other arguments, the fallback starts exactly at 121_000, 120 s
        // after 1_000. With 0 as the third argument there is none even at 200_000.
        assertFalse(LocationPolicy.needsFallback(120_999, 0, 1_000))
        assertTrue(LocationPolicy.needsFallback(121_000, 0, 1_000))
        assertFalse(LocationPolicy.needsFallback(200_000, 0, 0))
        // Accuracy up to 50 m is accepted and 51 m is not. A false first argument rejects even 0
        // m.
        assertTrue(LocationPolicy.usableForDecisions(true, 50f))
        assertFalse(LocationPolicy.usableForDecisions(true, 51f))
        assertFalse(LocationPolicy.usableForDecisions(false, 0f))
    }

    @Test
    fun alarmVolumeIsRaisedOnlyWhenLowAndGivenBackOnlyIfUntouched() {
        // A current volume of 5 of 7 is raised to 7, and 6 of 7 is left alone. Restore gives back
        // 5 only while the volume is still 7. It gives null once the volume has been changed, to 4
        // here.
        assertEquals(7, AlarmVolume.raiseTarget(5, 7))
        assertNull(AlarmVolume.raiseTarget(6, 7))
        assertEquals(5, AlarmVolume.restoreTarget(5, 7, 7))
        assertNull(AlarmVolume.restoreTarget(5, 4, 7))
    }

    @Test
    fun pointQueueDropsTheOldestAndACorruptFileIsKeptAside() {
        val dir = File(app.filesDir, "filas-teste")
        // A capacity of 3 with trimOldest: adding 1..5 keeps only 3, 4 and 5.
        val points = JsonListStore(dir, "pontos", 3, trimOldest = true)
        (1..5).forEach { points.add(JSONObject().put("n", it)) }
        assertEquals(listOf(3, 4, 5), points.snapshot().map { it.getInt("n") })
        // Writes a truncated JSON array. Reading it keeps the two complete entries, and the broken
        // file is renamed with a ".corrupt-" suffix.
        File(dir, "eventos.json").writeText("""[{"n":1},{"n":2},{"n":""")
        assertEquals(listOf(1, 2), JsonListStore(dir, "eventos").snapshot().map { it.getInt("n") })
        assertTrue(dir.list()!!.any { it.startsWith("eventos.json.corrupt-") })
    }
}
