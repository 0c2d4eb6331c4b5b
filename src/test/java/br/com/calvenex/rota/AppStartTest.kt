/*
 * Robolectric test that launching MainActivity shows the login screen with the help button. It
 * also checks that WorkManager ends up with one periodic sync job in the ENQUEUED state.
 */
package br.com.calvenex.rota

import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.calvenex.rota.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startShowsLoginAndSchedulesPeriodicSync() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val ui = Ui()
            ui.waitFor("Entrar")
            assertTrue(ui.has("Ajuda"))
        }
        // The work is checked after the activity has closed. single() fails the test unless the
        // unique "sync-periodico" work has exactly one entry.
        val work = WorkManager.getInstance(App.instance).getWorkInfosForUniqueWork("sync-periodico").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
