/*
 * Hosts the whole app UI as one Compose activity that keeps its own back stack of Scr screens
 * instead of using a navigation library. The stack starts at Home or Login depending on the stored
 * session. It changes through push, pop and resetTo, which are called from screen callbacks, from
 * LiveState UI signals and from notification extras in the launch intent. A required update
 * replaces all navigation while it is set. Showing Home triggers the network checks once per
 * activity instance, and then starts location tracking through startTracking, which safe mode can
 * block.
 */
package br.com.calvenex.rota.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import br.com.calvenex.rota.App
import br.com.calvenex.rota.alarm.AlarmController
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.UiSignal
import br.com.calvenex.rota.location.LocationService
import br.com.calvenex.rota.location.LocationWatch
import br.com.calvenex.rota.notify.Notifs
import br.com.calvenex.rota.sync.Repo
import br.com.calvenex.rota.sync.SyncManager
import br.com.calvenex.rota.update.Updater
import br.com.calvenex.rota.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    /**
     * The top element is the screen shown. Every mutation goes through this snapshot list, so a
     * change recomposes setContent. After onCreate the list is never empty.
     */
    private val stack = mutableStateListOf<Scr>()
    // incrementado a cada onResume → telas que dependem de permissões re-checam
    val resumeTick = mutableIntStateOf(0)
    /**
     * This is set from the crash count in onCreate, and only onSafeModeRetry sets it back to
     * false. While it is true, startTracking does nothing.
     */
    val safeMode = mutableStateOf(false)
    /**
     * This flag lives only in this instance and is not saved in the Bundle, so a recreated
     * activity repeats the startup checks.
     */
    private var startupChecksDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Modo seguro: 3+ crashes recentes.
        safeMode.value = App.prefs.recentCrashes(System.currentTimeMillis()) >= 3
        // The flag is written only when it is set, so a normal launch leaves the stored value
        // untouched.
        if (App.prefs.crashLoopBlocked) App.prefs.crashLoopBlocked = false
        Notifs.cancel(this, Notifs.ID_OPEN_APP)

        // savedInstanceState is not used for navigation, so after a recreation the stack always
        // restarts from its root.
        stack.clear()
        stack.add(if (App.prefs.loggedIn) Scr.Home else Scr.Login)

        // This runs after the base stack exists, so notification extras can replace it with Home
        // plus the target screen.
        handleIntent(intent)

        // Sinais de navegação emitidos pelo LiveState.
        lifecycleScope.launch {
            // The collector lives as long as lifecycleScope. Signals that arrive while the
            // activity is destroyed are not seen by this instance.
            LiveState.uiSignals.collect { sig ->
                when (sig) {
                    is UiSignal.OpenStop -> {
                        // OpenStop only pushes over Home or Pending. On any other top screen, such
                        // as Stop or Outcome, the signal is dropped so the current work is not
                        // interrupted.
                        val top = stack.lastOrNull()
                        if (top is Scr.Home || top is Scr.Pending)
                            stack.add(Scr.Stop(sig.cpvnid))
                    }
                    UiSignal.GoHome -> resetTo(
                        if (App.prefs.loggedIn) Scr.Home else Scr.Login,
                    )
                    // When there is no session, the signal is ignored.
                    UiSignal.OpenPending -> if (App.prefs.loggedIn) {
                        resetTo(Scr.Home)
                        stack.add(Scr.Pending)
                    }
                    UiSignal.LoggedOut -> {
                        resetTo(Scr.Login)
                        Toast.makeText(this@MainActivity, "Sessão encerrada. Entre de novo.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        setContent {
            PrimeTheme {
                Box(
                    Modifier.fillMaxSize().background(PC.bg).safeDrawingPadding()
                ) {
                    val upd by LiveState.updateRequired.collectAsState()
                    if (upd != null) {
                        // Atualização obrigatória bloqueia a navegação; voltar manda o app pro fundo.
                        BackHandler(true) { moveTaskToBack(true) }
                        // resumeTick is passed so this screen can re-check its state each time the
                        // activity resumes.
                        UpdateRequiredScreen(upd!!, resumeTick.intValue)
                        return@Box
                    }
                    // This fallback to Login only matters if the stack were empty.
                    val current = stack.lastOrNull() ?: Scr.Login
                    // Back is intercepted only when there is something to pop. With a single
                    // screen, the system handles back.
                    BackHandler(stack.size > 1) { pop() }
                    Screen(current)
                }
            }
        }
    }

    // Roteamento manual da stack de telas.
    @Composable private fun Screen(scr: Scr) {
        when (scr) {
            Scr.Login -> LoginScreen(
                onLoggedIn = {
                    // Device Owner não precisa do onboarding de permissões.
                    val needsPerms = !DeviceInfo.isDeviceOwner(this) &&
                        (!App.prefs.onboardingDone || !DeviceInfo.hasPreciseLocation(this))
                    resetTo(Scr.Home)
                    // 1º acesso (ou GPS aproximado): mostra a tela de permissões por cima do início.
                    if (needsPerms) stack.add(Scr.Perms)
                },
                onHelp = { push(Scr.Help) },
            )
            // If Perms was stacked over Home after login, onDone pops back to it. If Perms is the
            // only screen, onDone resets to Home.
            Scr.Perms -> PermissionsScreen(
                refreshKey = resumeTick.intValue,
                onDone = {
                    App.prefs.onboardingDone = true
                    startTracking()
                    if (stack.size > 1) pop() else resetTo(Scr.Home)
                },
            )
            // LaunchedEffect(Unit) runs each time Home enters composition. Returning to Home from
            // a sub-screen therefore calls onHomeShown again, which by then only starts tracking.
            Scr.Home -> {
                // Checagens iniciais uma vez por instância da Activity.
                LaunchedEffect(Unit) { onHomeShown() }
                HomeScreen(
                    this,
                    version = resumeTick.intValue,
                    showBanner = safeMode.value,
                    nav = { push(it) },
                    onSafeModeRetry = {
                        // Sem auto-saída: o usuário decide quando tentar o modo normal.
                        App.prefs.clearCrashes()
                        safeMode.value = false
                        startTracking()
                    },
                )
            }
            Scr.Help -> HelpScreen(onBack = { pop() })
            Scr.Pending -> PendingScreen(
                onBack = { pop() },
                onOpen = { push(Scr.Stop(it)) },
            )
            is Scr.Stop -> StopScreen(
                id = scr.id,
                onBack = { pop() },
                onResult = { push(Scr.Outcome(scr.id, it)) },
                onOcorrencia = { push(Scr.Ocorr(scr.id)) },
            )
            is Scr.Outcome -> OutcomeScreen(
                id = scr.id,
                resultado = scr.resultado,
                onBack = { pop() },
                onDone = {
                    Toast.makeText(this, "Entrega registrada.", Toast.LENGTH_SHORT).show()
                    resetTo(Scr.Home)
                },
            )
            is Scr.Ocorr -> OcorrenciaScreen(
                id = scr.id,
                onBack = { pop() },
                onDone = {
                    Toast.makeText(this, "Ocorrência registrada.", Toast.LENGTH_SHORT).show()
                    pop()
                },
            )
        }
    }

    fun push(s: Scr) {
        // A push of a screen equal to the current top is ignored, so repeated callbacks do not
        // stack duplicates.
        if (stack.lastOrNull() != s) stack.add(s)
    }

    fun pop() {
        // The root screen is never removed, so the stack keeps at least one entry.
        if (stack.size > 1) stack.removeAt(stack.size - 1)
    }

    fun resetTo(s: Scr) {
        stack.clear()
        stack.add(s)
    }

    // Checagens de rede uma única vez (roteiro, atualização, sync); depois
    // inicia o rastreamento na Main. Nas chamadas seguintes só inicia o rastreamento.
    private fun onHomeShown() {
        // The flag is set before the coroutine starts, so a second call that arrives while the
        // checks are still running skips them too.
        if (startupChecksDone) { startTracking(); return }
        startupChecksDone = true
        lifecycleScope.launch(Dispatchers.IO) {
            // All three calls share one runCatching. If refreshRoteiro throws, Updater and syncNow
            // are skipped, but tracking still starts below.
            runCatching {
                val ctx = applicationContext
                SyncManager.refreshRoteiro(ctx)
                Updater.checkAndApply(ctx)
                SyncManager.syncNow(ctx)
            }.onFailure { AppLog.e("checagens iniciais", it) }
            // volta pra Main pra iniciar o rastreamento
            launch(Dispatchers.Main) { startTracking() }
        }
    }

    // Inicia o LocationService se houver sessão, paradas pendentes hoje e
    // localização precisa, e ele ainda não estiver rodando. Falhas são ignoradas.
    fun startTracking() {
        // Modo seguro: o serviço só volta após o gesto explícito de tentar o modo normal.
        if (safeMode.value) return
        // Any exception from these checks or from starting the service is swallowed, leaving
        // tracking off without a message.
        runCatching {
            if (App.prefs.loggedIn && Repo.hasPendingToday() &&
                DeviceInfo.hasFineLocation(this) &&
                !LiveState.serviceRunning.value
            ) {
                LocationService.start(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Screens that receive this value as a key or parameter recompose and re-read permissions
        // after each resume.
        resumeTick.intValue++
        lifecycleScope.launch(Dispatchers.IO) {
            // Failures of the check are discarded.
            runCatching { LocationWatch.check(applicationContext) }
        }
        // Só na Home (não atrapalha quem está numa sub-tela).
        if (App.prefs.loggedIn && stack.lastOrNull() == Scr.Home) startTracking()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        // With no session, the method returns before the removeExtra calls, so the extras stay in
        // the intent.
        if (i == null || !App.prefs.loggedIn) return
        // The default of -1 and the check for values greater than 0 mean that only positive ids
        // open a stop.
        val stopId = i.getLongExtra(Notifs.EXTRA_OPEN_STOP, -1L)
        when {
            // When both extras are present, the stop extra wins and the pending extra is ignored.
            stopId > 0L -> {
                Notifs.cancel(this, Notifs.idStop(stopId))
                // Reconstrói a stack: início → parada.
                resetTo(Scr.Home)
                stack.add(Scr.Stop(stopId))
            }
            i.getBooleanExtra(Notifs.EXTRA_OPEN_PENDING, false) -> {
                AlarmController.stop(this) // silencia o alarme
                resetTo(Scr.Home)
                stack.add(Scr.Pending)
            }
        }
        // Clearing the extras means that handling the same Intent object again does not repeat the
        // navigation.
        i.removeExtra(Notifs.EXTRA_OPEN_STOP)
        i.removeExtra(Notifs.EXTRA_OPEN_PENDING)
    }
}
