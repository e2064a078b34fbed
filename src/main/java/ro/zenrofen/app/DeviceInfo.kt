/*
 * Builds a URL-encoded form body describing this device for a device key and status note. Build
 * fields are read directly. App version, battery, charging, battery-optimization and operator
 * values come from helpers that catch any exception and return a fallback. Text values pass
 * through enc before joining, while battery level and the charging flag go in as numbers.
 */
package ro.zenrofen.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object DeviceInfo {
    /**
     * Keys and their order are fixed, and charging is sent as 1 or 0. Since every text value is
     * encoded, a note like a&b becomes a%26b and cannot start a new field.
     */
    fun body(context: Context, deviceKey: String, note: String): String {
        val dk = enc(deviceKey)
        val man = enc(Build.MANUFACTURER ?: "-")
        val mod = enc(Build.MODEL ?: "-")
        val androidVer = enc(Build.VERSION.RELEASE ?: "-")
        val appVer = enc(appVersion(context))
        val battery = batteryLevel(context)
        val batteryOpt = enc(batteryOptimization(context))
        val simOperator = enc(simOperator(context))
        val charging = if (isCharging(context)) 1 else 0
        val safeNote = enc(note)

        return "device_key=$dk&manufacturer=$man&model=$mod&android_version=$androidVer&" +
            "app_version=$appVer&battery_level=$battery&battery_optimization=$batteryOpt&sim_operator=$simOperator&" +
            "is_charging=$charging&last_status_note=$safeNote"
    }

    fun batteryLevel(context: Context): Int {
        return try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // Any failure, such as a failed cast of the service, yields 0.
            bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (_: Exception) {
            0
        }
    }

    fun isCharging(context: Context): Boolean {
        return try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            bm.isCharging
        } catch (_: Exception) {
            false
        }
    }

    private fun appVersion(context: Context): String {
        return try {
            // API 33 and above use the PackageInfoFlags overload, and older versions use the
            // deprecated int-flag call.
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // A null versionName and any lookup failure both give "-".
            pInfo.versionName ?: "-"
        } catch (_: Exception) {
            "-"
        }
    }

    private fun batteryOptimization(context: Context): String {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // One fixed label when the app is exempt from battery optimization and another when it
            // is not; "-" if the check throws.
            if (pm.isIgnoringBatteryOptimizations(context.packageName)) "oprita" else "activa"
        } catch (_: Exception) { "-" }
    }

    private fun simOperator(context: Context): String {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val op = tm.networkOperatorName
            // A null or blank name gives one fixed label, while an exception from the lookup gives
            // a different one.
            if (op.isNullOrBlank()) "Fara Semnal / SIM" else op
        } catch (_: Exception) { "Fara Permisiune SIM" }
    }

    private fun enc(value: String): String {
        // Spaces become + and reserved characters become %XX escapes; if encoding throws, the raw
        // value is used.
        return try { URLEncoder.encode(value, StandardCharsets.UTF_8.toString()) } catch (_: Exception) { value }
    }
}
