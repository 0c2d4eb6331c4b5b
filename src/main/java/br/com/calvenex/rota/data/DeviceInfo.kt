/*
 * Reports the device's identity, permission grants and system state, as booleans or as JSON
 * objects for sending elsewhere. Each check asks either the permission system or an Android system
 * service. Checks wrapped in runCatching return a fixed default when the service call throws: true
 * for location enabled and battery exemption, false for device owner and Do Not Disturb access.
 * aparelho builds the identity payload. estado builds the state snapshot and reuses
 * locationEnabled, hasFineLocation, hasBackgroundLocation and isDeviceOwner, so changing those
 * checks also changes what estado reports.
 */
package br.com.calvenex.rota.data

import android.Manifest
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import br.com.calvenex.rota.App
import br.com.calvenex.rota.BuildConfig

import org.json.JSONObject

/** Identificação, permissões e estado do aparelho. */
object DeviceInfo {

    /**
     * A failed lookup or cast is caught and reported as not device owner, so callers cannot tell
     * an error apart from a plain false.
     */
    fun isDeviceOwner(ctx: Context): Boolean = runCatching {
        (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(ctx.packageName)
    }.getOrDefault(false)

    /**
     * Each put returns the same JSONObject, so the calls chain. Null Build strings are written as
     * empty strings. The id is read from App.prefs.
     */
    fun aparelho(ctx: Context): JSONObject = JSONObject()
        .put("id", App.prefs.deviceId)
        .put("modelo", Build.MODEL ?: "")
        .put("fabricante", Build.MANUFACTURER ?: "")
        .put("android", Build.VERSION.RELEASE ?: "")
        .put("sdk", Build.VERSION.SDK_INT)
        .put("app", "rota")
        .put("app_versao", BuildConfig.VERSION_NAME)
        .put("app_codigo", BuildConfig.VERSION_CODE)
        .put("device_owner", isDeviceOwner(ctx))

    /** GPS ligado no sistema. Se o sistema falhar, assume ligado. */
    fun locationEnabled(ctx: Context): Boolean = runCatching {
        // If the service is missing, this cast throws. runCatching catches that, and the method
        // then reports location as on.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The compat helper gives the same answer on API levels that lack
        // LocationManager.isLocationEnabled, which was added in API 28.
        LocationManagerCompat.isLocationEnabled(lm)
    }.getOrDefault(true)

    /**
     * Despite its name, this returns true when either fine or coarse location is granted.
     * hasPreciseLocation is the check for fine location only.
     */
    fun hasFineLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns false when the user granted only approximate (coarse) location.
     */
    fun hasPreciseLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Acesso ao Não Perturbe concedido. */
    fun hasDndAccess(ctx: Context): Boolean = runCatching {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .isNotificationPolicyAccessGranted
    }.getOrDefault(false)

    /**
     * Below Android 10 (API 29) there is no separate background permission, so the check passes
     * automatically.
     */
    fun hasBackgroundLocation(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Se o app pode postar notificações. Desde o Android 13 (API 33) isso exige a permissão
     * POST_NOTIFICATIONS.
     */
    fun hasNotifications(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Permissão de câmera. */
    fun hasCamera(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** Permissão de microfone. */
    fun hasMic(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /** App fora da lista de otimização de bateria. Se o sistema falhar, assume que sim. */
    fun ignoringBattery(ctx: Context): Boolean = runCatching {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    }.getOrDefault(true)

    /** Estado crítico do aparelho: localização, bateria, economia de energia e Device Owner. */
    fun estado(ctx: Context): JSONObject {
        // The safe cast yields null instead of throwing when the service is unavailable. The null
        // cases are handled field by field below.
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // localizacao_ligada is true only when the system switch is on and a location permission
        // is granted. If the service lookup fails, locationEnabled defaults to true, so the value
        // then depends on the permission alone.
        return JSONObject()
            .put("localizacao_ligada", locationEnabled(ctx) && hasFineLocation(ctx))
            .put("permissao_segundo_plano", hasBackgroundLocation(ctx))
            .put("bateria", runCatching {
                // -1 stands for an unknown level. It is used both when there is no BatteryManager
                // and when reading the property throws.
                bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
            }.getOrDefault(-1))
            .put("economia_energia", runCatching { pm?.isPowerSaveMode ?: false }.getOrDefault(false))
            .put("device_owner", isDeviceOwner(ctx))
            .put("app_codigo", BuildConfig.VERSION_CODE)
    }
}
