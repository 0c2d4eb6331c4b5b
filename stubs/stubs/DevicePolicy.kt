/*
 * Stand-in for the part of the device's policy service that Robolectric leaves out: on a device,
 * DevicePolicyManager.clearDeviceOwnerApp makes the app stop being device owner; Robolectric's
 * DevicePolicyManager keeps the owner. Named in robolectric.properties.
 */
package stubs

import android.app.admin.DevicePolicyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

@Implements(DevicePolicyManager::class)
class DevicePolicy : ShadowDevicePolicyManager() {
    @Implementation
    fun clearDeviceOwnerApp(packageName: String) {
        if (isDeviceOwnerApp(packageName)) setDeviceOwner(null)
    }
}
