/*
 * Walks the login screen through its validation messages into Home. It also checks that demo mode,
 * switched on from hidden settings, logs in without any request reaching the backend. app()
 * launches MainActivity and closes the scenario when the block returns.
 */
package br.com.calvenex.rota

import androidx.test.core.app.ActivityScenario
import br.com.calvenex.rota.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val backend = Backend()

    @Before fun pointAtStandIn() { App.prefs.serverUrl = backend.url }
    @After fun stop() = backend.close()

    private fun app(block: (Ui) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block(Ui()) }

    @Test
    fun loginErrorsThenHomeWithTheRoute() = app { ui ->
        ui.type("Placa do caminhão", "AB")
        ui.type("Senha do dia", "x")
        ui.click("Entrar")
        ui.waitFor("Placa inválida. Use o formato ABC1D23 ou ABC1234.")
        // Lower case and a hyphen pass plate validation: the plate is not typed again, yet it is
        // later saved as ABC1D23. The empty password is the error caught next.
        ui.type("Placa do caminhão", "abc-1d23")
        ui.type("Senha do dia", "")
        ui.click("Entrar")
        ui.waitFor("Digite a senha.")
        ui.type("Senha do dia", "errada")
        ui.click("Entrar")
        ui.waitFor("Senha incorreta.")
        ui.type("Senha do dia", "rota123")
        ui.click("Entrar")
        // First access: the permissions screen comes over Home.
        ui.waitFor("Permissões do celular")
        ui.click("Continuar sem localização")
        ui.waitFor("Padaria Estrela")
        assertTrue(ui.has("ZONA NORTE - MANHÃ"))
        assertTrue(ui.has("PRÓXIMA PARADA"))
        assertEquals("ABC1D23", App.prefs.placa)
        assertTrue(App.prefs.onboardingDone)
    }

    @Test
    fun demoModeFromHiddenSettingsTouchesNoServer() = app { ui ->
        repeat(5) { ui.longClick("Prime Rota") }
        ui.waitFor("Configurações")
        ui.click("Produção")
        // Flips the first toggle on the settings screen; fakeMode is asserted true afterwards.
        ui.toggle()
        ui.click("Salvar")
        ui.type("Placa do caminhão", "DEM0A00")
        ui.type("Senha do dia", "qualquer")
        ui.click("Entrar")
        ui.waitFor("Permissões do celular")
        ui.click("Continuar sem localização")
        ui.waitFor("Padaria Demonstração 1")
        assertTrue(App.prefs.fakeMode)
        // No request at all reached the backend, not even the login.
        assertTrue(backend.requests.isEmpty())
        assertFalse(ui.has("Senha incorreta."))
    }
}
