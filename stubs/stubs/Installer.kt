/*
 * Stand-in for the system's package installer behind a committed PackageInstaller session: on a
 * device the installer answers later, with EXTRA_STATUS, to the receiver given at commit; the run
 * answers for it ([answer]). Robolectric's session answers at once without a status. Named in
 * robolectric.properties.
 */
package stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class Installer : ShadowPackageInstaller.ShadowSession() {
    companion object {
        @Volatile var committed: IntentSender? = null

        /** The installer's outcome for the last committed session. */
        fun answer(status: Int, extras: Intent = Intent()) {
            val receiver = committed ?: error("no session was committed")
            receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        }
    }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed = statusReceiver
    }
}
