/*
 * Checks how queued events, media and remote commands travel between the phone and the Backend.
 * sync() runs SyncManager.syncNow and blocks until it finishes, and the tests treat a null result
 * as success. The menu's Sincronizar agora runs the same kind of sync from the screen. Events go
 * up in POST /sync before their media goes up in POST /midia, and uploaded media files are deleted
 * from the phone. Commands fetched during a sync run on the phone and are answered with comando_ok
 * events. CommandAck.handle decides each outcome and marks a command only once its result was
 * saved.
 */
package br.com.calvenex.rota

import androidx.test.core.app.ActivityScenario
import br.com.calvenex.rota.data.Events
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.location.LocationService
import br.com.calvenex.rota.media.MediaUtil
import br.com.calvenex.rota.sync.CommandAck
import br.com.calvenex.rota.sync.SyncManager
import br.com.calvenex.rota.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val backend = Backend()

    @Before fun pointAtStandIn() { App.prefs.serverUrl = backend.url }
    @After fun stop() = backend.close()

    private fun loggedIn(block: (Ui) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        val ui = Ui()
        ui.login()
        block(ui)
    }

    /**
     * runBlocking holds the test thread until syncNow returns its result.
     */
    private fun sync() = runBlocking { SyncManager.syncNow(App.instance) }

    private fun tipos() = backend.eventos.values.map { it.optString("tipo") }

    @Test
    fun markedStopReachesTheServerOnSyncNow() = loggedIn { ui ->
        ui.click("Padaria Estrela")
        ui.click("Entregue")
        ui.click("Não", 0)
        ui.click("Não", 1)
        ui.click("Confirmar")
        ui.waitFor("PRÓXIMA PARADA")
        assertEquals("Entrega registrada.", ShadowToast.getTextOfLatestToast())
        ui.menu("Sincronizar agora")
        ui.waitFor("Sincronizado.")
        // single also fails the test if the entrega reached the server more than once.
        val entrega = backend.eventos.values.single { it.optString("tipo") == "entrega" }
        assertEquals(501L, entrega.optLong("cpvnid"))
        assertTrue(ui.has("Última sincronização"))
        assertFalse(ui.has("aguardando envio"))
    }

    @Test
    fun photoGoesUpAfterItsEventAndLeavesThePhone() = loggedIn {
        // Three bytes are enough, because only the upload's mime and the file's removal are
        // checked.
        val foto = MediaUtil.newPhotoFile(App.instance).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // enqueue returns the new event's id, which links the media to it.
        val id = Events.enqueue("entrega", JSONObject().put("resultado", "entregue"), 501, 31)
        MediaUtil.enqueue(id, foto, "image/jpeg")
        assertNull(sync())
        assertEquals("image/jpeg", backend.midias.single { it.eventoId == id }.mime)
        // The event's POST /sync must come before its media's POST /midia.
        assertTrue(backend.requests.indexOf("POST /sync") < backend.requests.indexOf("POST /midia"))
        assertFalse(foto.exists())
        // Once the upload succeeds, the media queue is empty as well as the file removed.
        assertEquals(0, Queues.media.count())
    }

    @Test
    fun remoteCommandsRunAndAreAcknowledged() = loggedIn { ui ->
        backend.rotas["ABC1D23"]!!.getJSONArray("roteiros").getJSONObject(0).put("titulo", "ZONA NORTE - REFEITO")
        val recarregar = backend.comando(App.prefs.deviceId, "recarregar_roteiro")
        ui.menu("Sincronizar agora")
        ui.waitFor("ZONA NORTE - REFEITO")
        // A further sync carries the acknowledgement of recarregar_roteiro.
        assertNull(sync())
        assertTrue(backend.eventos.values.any { it.optString("tipo") == "comando_ok" && it.optLong("comando_id") == recarregar })

        // The sair command ends the session on the phone and shows a toast.
        backend.comando(App.prefs.deviceId, "sair")
        ui.menu("Sincronizar agora")
        ui.waitFor("Placa do caminhão")
        assertEquals("Sessão encerrada. Entre de novo.", ShadowToast.getTextOfLatestToast())
        assertFalse(App.prefs.loggedIn)
    }

    @Test
    fun signOutEndsTheServerSession() = loggedIn { ui ->
        val token = App.prefs.token!!
        ui.menu("Sair / Trocar placa")
        ui.click("Sair")
        ui.waitFor("Placa do caminhão")
        // Signing out invalidates the token on the server, not only in prefs.
        assertFalse(backend.tokenValido(token))
        assertFalse(App.prefs.loggedIn)
        // Tracking ends with the session.
        assertEquals(LocationService::class.java.name, shadowOf(App.instance).nextStoppedService?.component?.className)
    }

    @Test
    fun acceptedRepeatedAndRefusedEventsLeaveTheQueue() = loggedIn {
        val novo = Events.enqueue("chegada", JSONObject(), 501, 31)
        // The backend already holds this id. The repeated send must still leave the queue without
        // being stored a second time.
        backend.eventos[novo] = JSONObject().put("id", novo) // the server already holds it
        Events.enqueue("ocorrencia", JSONObject())
        // An entry without tipo is refused by the backend; it must still leave the queue and never
        // be stored.
        Queues.events.add(JSONObject().put("id", "sem-tipo"))
        assertNull(sync())
        assertEquals(0, Queues.events.count())
        // Drops empty tipos, such as the pre-seeded entry's, and chegada, so only the new
        // ocorrencia remains.
        assertEquals(listOf("ocorrencia"), tipos().filter { it.isNotEmpty() && it != "chegada" })
        assertFalse("sem-tipo" in backend.eventos)
    }

    @Test
    fun unauthorizedSyncLogsOut() = loggedIn { ui ->
        App.prefs.token = "vencido"
        sync()
        assertFalse(App.prefs.loggedIn)
        ui.waitFor("Placa do caminhão")
    }

    @Test
    fun mediaBacksOffFromThirtySecondsToFifteenMinutes() {
        // Attempt 1 waits 30 s and attempt 2 waits 60 s. By attempt 8 the wait is held at 15
        // minutes.
        assertEquals(30_000L, SyncManager.mediaBackoffMs(1))
        assertEquals(60_000L, SyncManager.mediaBackoffMs(2))
        assertEquals(15 * 60_000L, SyncManager.mediaBackoffMs(8))
    }

    @Test
    fun commandAckMarksOnlyWhatWasExecutedAndSaved() {
        val marked = mutableListOf<String>()
        // Only the lambda at the fourth argument can throw, and the fifth returns the ack flag.
        // marked collects what the sixth receives.
        fun run(cmd: String, ack: Boolean = true, fail: Boolean = false) = CommandAck.handle(
            "1", cmd, { false }, { if (fail) error("x") }, { _, _ -> ack }, { marked += it }, { _, _ -> })
        assertEquals(CommandAck.Outcome.ACKED, run("silenciar"))
        assertEquals(CommandAck.Outcome.UNKNOWN_ACKED, run("formatar"))
        assertEquals(CommandAck.Outcome.FAILED, run("silenciar", fail = true))
        assertEquals(CommandAck.Outcome.FAILED, run("silenciar", ack = false))
        // Only the ACKED and UNKNOWN_ACKED runs mark id 1. A run that throws, or an ack that is
        // not saved, marks nothing.
        assertEquals(listOf("1", "1"), marked)
    }
}
