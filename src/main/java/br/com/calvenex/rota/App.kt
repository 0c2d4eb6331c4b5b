package br.com.calvenex.rota

import android.app.Application
import br.com.calvenex.rota.admin.DeviceOwner
import br.com.calvenex.rota.alarm.AlarmController
import br.com.calvenex.rota.data.Prefs
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.notify.Notifs
import br.com.calvenex.rota.sync.SyncManager
import br.com.calvenex.rota.sync.SyncWorker
import br.com.calvenex.rota.update.UpdateBlock
import br.com.calvenex.rota.update.Updater
import br.com.calvenex.rota.util.AppLog
import org.osmdroid.config.Configuration

/** Configuração global, inicializada uma vez (onCreate). */
class App : Application() {
    companion object {
        lateinit var instance: App
            private set
        lateinit var prefs: Prefs
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first because the crash handler, DeviceOwner and the network callback all read
        // App.prefs.
        instance = this
        prefs = Prefs(this)

        // Logger primeiro.
        AppLog.init(this)
        Queues.init(this)
        // Registra falhas não tratadas antes de repassá-las ao handler anterior.
        installCrashHandler()

        // Passos best-effort: uma falha em qualquer um deles não derruba o onCreate.
        runCatching { Notifs.createChannels(this) }
        runCatching { AlarmController.restoreVolume(this) }

        // osmdroid: user agent, diretório base e cache de tiles (200 MB)
        runCatching {
            Configuration.getInstance().apply {
                userAgentValue = "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
                osmdroidBasePath = filesDir.resolve("osmdroid")
                osmdroidTileCache = cacheDir.resolve("osmdroid-tiles")
                // 200 × 1024 × 1024 = 209,715,200 bytes.
                tileFileSystemCacheMaxBytes = 200L * 1024 * 1024
            }
        }
        // Reaplica as políticas de Device Owner
        runCatching { DeviceOwner.applyPolicies(this) }

        // Restaura o estado da atualização e a trava de atualização.
        runCatching { Updater.restore() }
        runCatching { UpdateBlock.restore() }

        // Reconcilia o ack pendente de atualização.
        SyncManager.resolveUpdateAck()

        SyncWorker.schedulePeriodic(this)

        // Ao voltar a rede, sincroniza logo se houver login
        runCatching {
            // Registered for the process lifetime. The callback also fires on registration if a
            // network is already up. loggedIn is read on each call, so a later login is honoured.
            getSystemService(android.net.ConnectivityManager::class.java)!!
                .registerDefaultNetworkCallback(object : android.net.ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: android.net.Network) {
                        if (prefs.loggedIn) SyncWorker.syncSoon(this@App)
                    }
                })
        }
    }

    private fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // The trace is cut to 3000 characters. runCatching ensures a logging or prefs
                // failure still reaches the previous handler.
                AppLog.e("FALHA não tratada em ${thread.name}: " +
                        throwable.stackTraceToString().take(3000))
                prefs.recordCrash(System.currentTimeMillis())
            }
            // Chaining keeps the platform's default crash behaviour. If there is no previous
            // handler, nothing more happens here.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
