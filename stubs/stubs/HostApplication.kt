/*
 * Stand-in for a part of the Android host that Robolectric leaves out: on a device the system
 * creates the content providers that the manifest declares before Application.onCreate runs (that
 * is how androidx.startup initialises WorkManager and ProcessLifecycleOwner, and how FileProvider
 * answers). Robolectric does not, so this shadow of Application does it at the start of
 * Application.onCreate (App.onCreate calls super.onCreate() first). Named in robolectric.properties.
 * Each test's app also starts as a new process would, without the crash handler or the WorkManager
 * that the previous test's app left, and with the platform's "AndroidKeyStore" provider (its
 * stand-in).
 */
package stubs

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

@Implements(Application::class)
class HostApplication : ShadowApplication() {
    @RealObject
    private lateinit var app: Application

    @Implementation
    fun onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        AndroidKeyStore.install()
        WorkManagerImpl::class.java.declaredFields.filter { it.name == "sDefaultInstance" || it.name == "sDelegatedInstance" }
            .forEach { it.isAccessible = true; it.set(null, null) }
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach { p ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
        // androidx.startup runs each initializer once per JVM here, so a later test's app gets its
        // WorkManager the way WorkManagerInitializer makes it.
        if (WorkManagerImpl.getInstance() == null) WorkManager.initialize(app, Configuration.Builder().build())
    }
}
