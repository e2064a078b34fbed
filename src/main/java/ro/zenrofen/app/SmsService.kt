package ro.zenrofen.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Pulls the SMS queued for this device from {api_url}/device/pull, sending the device status
 * with the request, and sends each one from the phone.
 */
class SmsService : Service() {

    private val serviceChannelId = "romsms_service_channel_v1"
    private val serviceNotificationId = 9300

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(serviceNotificationId, buildServiceNotification())

        val reason = intent?.getStringExtra("reason") ?: "Pornire serviciu SMS"

        thread {
            try {
                pull(reason)
            } finally {
                RomSmsFirebaseService.releaseStaticWakeLock()
                stopSelf(startId)
            }
        }

        return START_NOT_STICKY
    }

    private fun pull(reason: String) {
        val prefs = getSharedPreferences("", Context.MODE_PRIVATE)

        val apiUrl = prefs.getString("api_url", "") ?: ""
        val deviceKey = prefs.getString("device_key", "") ?: ""

        if (apiUrl.isBlank() || deviceKey.isBlank()) {
            log("SMS-urile nu pot fi preluate: lipsește API URL sau Device Key.", "warning")
            return
        }

        try {
            val conn = RomSmsRemoteLogger.post(
                "$apiUrl/device/pull",
                DeviceInfo.body(this, deviceKey, reason)
            )

            val answer = try {
                val code = conn.responseCode
                if (code !in 200..299) {
                    log("Preluare SMS eșuată. HTTP $code", "error")
                    return
                }

                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }

            val messages = JSONObject(answer).optJSONArray("messages") ?: return

            for (i in 0 until messages.length()) {
                val sms = messages.optJSONObject(i) ?: continue
                send(sms.optLong("id"), sms.optString("phone"), sms.optString("message"))
            }
        } catch (e: Exception) {
            log("Eroare preluare SMS: ${e.message ?: "necunoscută"}", "error")
        }
    }

    private fun send(id: Long, phone: String, text: String) {
        try {
            @Suppress("DEPRECATION")
            val smsManager =
                SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())

            smsManager.sendMultipartTextMessage(
                phone,
                null,
                smsManager.divideMessage(text),
                null,
                null
            )
            log("SMS #$id trimis către $phone.", "success")
        } catch (e: Exception) {
            log("Eroare trimitere SMS #$id: ${e.message ?: "necunoscută"}", "error")
        }
    }

    private fun buildServiceNotification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                serviceChannelId,
                "Serviciu SMS",
                NotificationManager.IMPORTANCE_LOW
            )

            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            manager.createNotificationChannel(channel)

            Notification.Builder(this, serviceChannelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }

        return builder
            .setContentTitle("Serviciu SMS")
            .setContentText("Se preiau SMS-urile de trimis.")
            .setSmallIcon(android.R.drawable.sym_action_email)
            .build()
    }

    private fun log(message: String, level: String) {
        RomSmsRemoteLogger.remoteOnly(this, message, level, "sms_service", "android_sms")
    }
}
