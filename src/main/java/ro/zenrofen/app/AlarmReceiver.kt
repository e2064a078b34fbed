package ro.zenrofen.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Wakes SmsService every 15 minutes, so queued SMS go out even when no push arrives.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            RomSmsFirebaseService.acquireStaticWakeLock(context)

            val serviceIntent = Intent(
                context,
                SmsService::class.java
            ).apply {
                action = "ROMSMS_FORCE_PULL"
                putExtra("reason", "Alarmă periodică")
            }

            ContextCompat.startForegroundService(context, serviceIntent)
        } catch (e: Exception) {
            RomSmsRemoteLogger.remoteOnly(
                context,
                "Alarma nu a putut porni serviciul: ${e.message ?: "eroare necunoscută"}",
                "error",
                "alarm",
                "android_alarm"
            )
            RomSmsFirebaseService.releaseStaticWakeLock()
        }

        scheduleNext(context)
    }

    companion object {
        private const val REQUEST_CODE = 7001
        private const val INTERVAL_MS = 15 * 60_000L

        fun scheduleNext(context: Context) {
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                Intent(context, AlarmReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + INTERVAL_MS,
                pendingIntent
            )
        }
    }
}
