/*
 * Exercises Home and the stop screens of a logged-in session, using the route the Backend serves
 * for ABC1D23. The tests cover the route summary and its external intents, stop ordering and the
 * osmdroid map. They also cover banners driven by LiveState, the delivery outcome form with photo
 * and audio capture, occurrences, the pending list, the help and permissions screens, and
 * notification intents. loggedIn launches MainActivity, keeps the activity for intent checks and
 * logs in before running the block. Event checks go through events(), which merges the phone's
 * Queues.events with what the backend has received, since a sync may run in between. Entries are
 * de-duplicated by id.
 */
package br.com.calvenex.rota

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.provider.MediaStore
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.Queues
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import stubs.Backend
import stubs.Microphone
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val backend = Backend()
    /**
     * Set inside loggedIn's onActivity, so it is only valid within a loggedIn block.
     */
    private lateinit var activity: MainActivity

    @Before fun pointAtStandIn() { App.prefs.serverUrl = backend.url }
    @After fun stop() = backend.close()

    private fun loggedIn(block: (Ui) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { sc ->
        sc.onActivity { activity = it }
        val ui = Ui()
        ui.login()
        block(ui)
    }

    /** Events of [tipo] queued on the phone or already delivered to the stand-in by a sync. */
    private fun events(tipo: String) = (Queues.events.snapshot() + backend.eventos.values)
        .filter { it.optString("tipo") == tipo }.distinctBy { it.optString("id") }

    /**
     * Takes the next activity started from this activity, so successive calls consume intents in
     * the order they were started.
     */
    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun homeShowsTheDayAndItsActions() = loggedIn { ui ->
        assertTrue(ui.has("1 parada(s) sem pino no mapa: 4"))
        assertTrue(ui.has("ZONA NORTE - MANHÃ") && ui.has("CENTRO - TARDE") && ui.has("Empório Sem Mapa"))
        ui.click("Navegar")
        val chooser = nextStarted()
        // Navegar opens a chooser that wraps a geo: intent instead of starting one map app
        // directly.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("geo", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.data!!.scheme)
        ui.click("Mapa claro. Tocar para mapa escuro")
        // The map theme choice is stored in prefs, not just on screen.
        assertTrue(App.prefs.mapDark)
        ui.menu("Ligar para o escritório")
        assertEquals(Uri.parse("tel:1140041234"), nextStarted().data)
        ui.click("Abrir parada e marcar entrega")
        ui.waitFor("PAO FRANCES 12H")
        assertTrue(ui.has("Rua Voluntários da Pátria, 1200, Santana, São Paulo - SP"))
    }

    @Test
    fun eachRoteiroListsItsStopsInVisitingOrder() {
        // Swaps the ordem values of the first roteiro's first two stops before login. The app must
        // then sort by ordem, not by position in the list.
        val paradas = backend.rotas["ABC1D23"]!!.getJSONArray("roteiros").getJSONObject(0).getJSONArray("paradas")
        paradas.getJSONObject(0).put("ordem", 2)
        paradas.getJSONObject(1).put("ordem", 1)
        loggedIn { ui ->
            // The next-stop card, then the roteiro's rows: 502 is visited before 501.
            assertEquals(listOf("Mercado Bom Preço", "Mercado Bom Preço", "Padaria Estrela"),
                ui.texts().filter { it == "Padaria Estrela" || it == "Mercado Bom Preço" })
        }
    }

    /**
     * Searches the view tree depth-first and returns the first osmdroid MapView found, or null.
     */
    private fun mapView(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    @Test
    fun mapShowsTheRouteAndAPinOpensItsStop() = loggedIn { ui ->
        LiveState.lastLocation.value = Location("gps").apply { latitude = -23.55; longitude = -46.63 }
        ui.idle()
        val map = mapView(activity.window.decorView)!!
        val markers = map.overlays.filterIsInstance<Marker>().map { it.title }
        assertEquals(listOf("1. Padaria Estrela", "2. Mercado Bom Preço", "3. Lanchonete Central"),
            markers.filter { it.first().isDigit() }.sorted())
        assertTrue("Base (saída e volta)" in markers && "Você está aqui" in markers)
        // The route is drawn as a single polyline.
        assertEquals(1, map.overlays.count { it is Polyline })
        // The driver taps pin 3.
        val pin = map.overlays.filterIsInstance<Marker>().single { it.title.startsWith("3.") }
        (Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
            .get(pin) as Marker.OnMarkerClickListener).onMarkerClick(pin, map)
        // Tapping pin 3 opens that stop's screen.
        ui.waitFor("Endereço da nota fiscal (NF-e 4431)")
        // LiveState is shared between tests, so the fix is cleared before leaving.
        LiveState.lastLocation.value = null
    }

    @Test
    fun bannersFollowTheirConditions() {
        // Only coarse location is granted, which is the case where the approximate-location banner
        // shows.
        shadowOf(App.instance).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        loggedIn { ui ->
            assertTrue(ui.has("Localização APROXIMADA"))
            // Setting an off-route distance shows the banner that links to the pending stops.
            LiveState.offRouteKm.value = 7.25
            ui.waitFor("Ver pendentes")
            ui.click("Ver pendentes")
            ui.waitFor("Paradas pendentes")
            // Reset so the next tests start without the off-route banner.
            LiveState.offRouteKm.value = null
        }
    }

    @Test
    fun outcomeFormValidatesThenQueuesOneEntrega() = loggedIn { ui ->
        ui.click("Padaria Estrela")
        ui.click("Entregue com falta")
        ui.waitFor("Responda se teve avaria.")
        // Confirming with questions unanswered queues nothing.
        ui.click("Confirmar")
        assertTrue(events("entrega").isEmpty())
        // The index picks which 'Não' on screen is tapped: here the first and second yes/no
        // questions.
        ui.click("Não", 0)
        ui.click("Não", 1)
        // The quantity field is labelled 0 and accepts a comma decimal; the event records it as
        // 2.5.
        ui.type("0", "2,5")
        ui.click("Confirmar")
        ui.waitFor("PRÓXIMA PARADA")
        assertEquals("Entrega registrada.", ShadowToast.getTextOfLatestToast())
        val e = events("entrega").single()
        assertEquals("entregue_com_falta", e.getString("resultado"))
        assertEquals(2.5, e.getJSONArray("itens").getJSONObject(0).getDouble("quantidade"), 0.0)
        // The item in the event keeps its pronid from the route.
        assertEquals(12L, e.getJSONArray("itens").getJSONObject(0).getLong("pronid"))
        assertTrue(ui.has("Entregue com falta"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoFromTheCameraIsCompressedAndQueuedWithTheEvent() = loggedIn { ui ->
        shadowOf(App.instance).grantPermissions(Manifest.permission.CAMERA)
        ui.click("Padaria Estrela")
        ui.click("Entregue")
        // Answering Sim to the first question makes at least one photo required.
        ui.click("Sim", 0)
        ui.waitFor("Tire pelo menos 1 foto (avaria ou produto voltando).")
        ui.click("Tirar foto")
        // The app starts the camera for a result. The shadow only records that intent, so the test
        // plays the camera's part.
        val shot = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        @Suppress("DEPRECATION")
        val uri = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output Uri comes from a FileProvider with this authority, and the test resolves it
        // to a file under filesDir/media.
        assertEquals("br.com.calvenex.rota.files", uri.authority)
        // The camera is the host's: it writes its picture to the given file and answers OK.
        val file = File(App.instance.filesDir, "media/" + uri.lastPathSegment)
        // Writes a 3000x2000 JPEG at quality 95 in place of the camera's picture.
        file.outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Delivering RESULT_OK makes the app pick up the file, which then shows as Foto 1.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        ui.waitFor("Foto 1")
        ui.click("Não", 0)
        ui.click("Não", 1)
        ui.click("Confirmar")
        ui.waitFor("PRÓXIMA PARADA")
        val id = events("entrega").single().getString("id")
        val m = Queues.media.snapshot().single()
        // The media entry is linked to its event through evento_id.
        assertEquals(id, m.getString("evento_id"))
        assertEquals(file.absolutePath, m.getString("path"))
        // The file is compressed in place: it keeps its path and must be non-empty and under
        // 400,000 bytes.
        assertTrue(file.length() in 1 until 400_000)
    }

    @Test
    fun recordedAudioIsQueuedWithTheEvent() = loggedIn { ui ->
        shadowOf(App.instance).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The Microphone stub hands back these bytes as the recording, so the saved file's content
        // can be compared.
        Microphone.heard = "som da entrega".toByteArray()
        ui.click("Padaria Estrela")
        ui.click("Não entregue")
        ui.waitFor("Escolha o motivo de não entregar.")
        ui.click("Cliente fechado")
        ui.click("Não", 0)
        ui.click("Não", 1)
        ui.click("Gravar áudio")
        ui.click("Parar gravação")
        ui.waitFor("Áudio gravado ✓")
        ui.click("Confirmar")
        ui.waitFor("PRÓXIMA PARADA")
        val e = events("entrega").single()
        assertEquals("cliente_fechado", e.getString("motivo"))
        assertTrue(e.getBoolean("audio"))
        val m = Queues.media.snapshot().single()
        assertEquals("audio/mp4", m.getString("mime"))
        assertEquals("som da entrega", File(m.getString("path")).readText())
    }

    @Test
    fun cancelledCaptureLeavesNoFile() = loggedIn { ui ->
        shadowOf(App.instance).grantPermissions(Manifest.permission.CAMERA)
        ui.click("Padaria Estrela")
        ui.click("Entregue")
        ui.click("Tirar foto")
        val shot = shadowOf(activity).nextStartedActivityForResult
        // A cancelled capture returns RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_CANCELED, null)
        ui.idle()
        // No file may remain in media; orEmpty also covers the case where the directory was never
        // created.
        assertTrue(File(App.instance.filesDir, "media").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun ocorrenciaValidatesThenQueues() = loggedIn { ui ->
        ui.click("Mercado Bom Preço")
        ui.click("Informar ocorrência (troca, bonificação…)")
        ui.waitFor("Escolha o tipo de ocorrência.")
        ui.click("Troca")
        ui.waitFor("Escreva o que aconteceu ou informe os itens.")
        ui.type("O que aconteceu?", "Trocar 2 pacotes")
        ui.click("Enviar ocorrência")
        // Sending may sync right away, so the test waits on events(), which sees both the queue
        // and the backend.
        ui.waitUntil("ocorrência") { events("ocorrencia").isNotEmpty() }
        assertEquals("Ocorrência registrada.", ShadowToast.getTextOfLatestToast())
        assertEquals("troca", events("ocorrencia").single().getString("ocorrencia"))
        // cpvnid is the stop's id, 502 for Mercado Bom Preço.
        assertEquals(502L, events("ocorrencia").single().getLong("cpvnid"))
    }

    @Test
    fun pendingListShowsOnlyOpenStopsNumberedByTheDay() = loggedIn { ui ->
        App.prefs.setLocalStatus(501, "entregue")
        ui.menu("Paradas pendentes")
        ui.waitFor("Paradas pendentes")
        ui.waitFor("Mercado Bom Preço")
        assertFalse(ui.has("Padaria Estrela"))
        // Stops keep their day numbering, so the remaining list shows 2 and never 1.
        assertTrue(ui.has("2") && !ui.texts().contains("1"))
        ui.click("Lanchonete Central")
        // Lanchonete Central's stop has no items.
        ui.waitFor("Sem itens informados.")
    }

    @Test
    fun permissionsAndHelpScreens() = loggedIn { ui ->
        ui.menu("Permissões do celular")
        ui.waitFor("FALTA")
        ui.click("Continuar sem localização")
        ui.waitFor("PRÓXIMA PARADA")
        ui.menu("Ajuda")
        ui.waitFor("Roteiro do dia")
        ui.click("Ligar para o escritório")
        assertEquals(Uri.parse("tel:1140041234"), nextStarted().data)
        ui.click("Voltar")
        ui.waitFor("PRÓXIMA PARADA")
    }

    @Test
    fun notificationTapsOpenTheStopOrThePendingList() = loggedIn { ui ->
        val host = InstrumentationRegistry.getInstrumentation()
        // Delivers an intent to the running activity the way a notification tap would; open_stop
        // carries the stop id.
        host.callActivityOnNewIntent(activity, Intent(activity, MainActivity::class.java).putExtra("open_stop", 503L))
        ui.waitFor("Endereço da nota fiscal (NF-e 4431)")
        assertTrue(ui.has("Sem itens informados."))
        // open_pending opens the pending list instead of a stop.
        host.callActivityOnNewIntent(activity, Intent(activity, MainActivity::class.java).putExtra("open_pending", true))
        ui.waitFor("Paradas pendentes")
    }
}
