/*
 * Receives Firebase Cloud Messaging pushes and token changes and turns them into stored entries,
 * visible notifications, or a wake-up of SmsService. Each incoming message is routed by its data
 * field "type". Orders, chat messages and account or update notices are saved through
 * NotificationStore and shown on one of three channels. Technical types are only logged, and a few
 * of them start the SMS service. A new token is kept in shared preferences and posted to the
 * configured server on a background thread, and the companion repeats that upload for callers that
 * hold only a Context. Most steps also append to a capped log in preferences that is forwarded
 * through RomSmsRemoteLogger, and the companion owns one process-wide partial wake lock that
 * startSmsService takes before starting the service.
 */
package ro.zenrofen.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The platform creates and calls this service on FCM events, so onNewToken and onMessageReceived
 * are the only entry points. Every other member is reached from them or from the companion.
 */
class RomSmsFirebaseService : FirebaseMessagingService() {

    /**
     * Channel ids are fixed per kind. Once a channel exists under an id, Android keeps its
     * importance, sound and vibration, so edits in the create methods below do not reach devices
     * that already have that id.
     */
    private val chatChannelId = "romsms_chat_channel_v1"
    private val orderChannelId = "romsms_order_channel_v1"
    private val systemChannelId = "romsms_system_channel_v1"

    /**
     * These are base values only. Each notify call adds the current time to its base, so posted
     * notifications stack instead of replacing one another.
     */
    private val chatNotificationId = 9001
    private val orderNotificationId = 9100
    private val systemNotificationId = 9200

    /**
     * Called by FCM whenever the registration token changes. The steps run in this order: store
     * the token, log, upload it in the background, then wake the SMS service.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // The token is cached locally before the upload so it is still available if the network
        // call below fails.
        getSharedPreferences("", Context.MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()

        saveLogToPrefs("Firebase token actualizat.")
        // This returns at once because the HTTP work runs on its own thread.
        uploadTokenToServer(token)
        startSmsService("Token Firebase actualizat")
    }

    /**
     * Runs for data pushes and dispatches on "type". Each branch returns, so a message is handled
     * by exactly one branch. An absent type becomes the empty string, matches no branch and ends
     * in the final log line.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // All fields come from the data map only, so the notification payload of the message is
        // not read here.
        val type = message.data["type"] ?: ""
        val title = message.data["title"] ?: defaultTitleForType(type)
        // The body is taken from "message" first, then "body", then a per-type default. For
        // example, a chat push with only "body" set shows that body text.
        val body =
            message.data["message"]
                ?: message.data["body"]
                    ?: defaultMessageForType(type)

        // An order is stored, shown and also wakes the SMS service. This is the only user-visible
        // type that starts the service.
        if (type == "new_order") {
            saveLogToPrefs("Comandă nouă primită prin Firebase.")
            NotificationStore.add(this, title, body, type)
            showOrderNotification(title, body)
            startSmsService("Comandă nouă Firebase")
            return
        }

        // For chat, the unread counter is bumped before the entry is stored and shown. Chat does
        // not start the SMS service.
        if (type == "chat_message") {
            saveLogToPrefs("Mesaj chat primit prin Firebase.")
            saveUnreadChat(body)
            NotificationStore.add(this, title, body, type)
            showChatNotification(title, body)
            return
        }

        // These five account and service types share one path and differ only in the label written
        // to the log.
        if (
            type == "global_notification" ||
            type == "maintenance" ||
            type == "invoice_issued" ||
            type == "subscription_expired" ||
            type == "subscription_expiring"
        ) {
            // The else arm is unreachable given the enclosing condition, but when requires it to
            // be exhaustive over String.
            val label = when (type) {
                "global_notification" -> "Notificare globală"
                "maintenance" -> "Notificare mentenanță"
                "invoice_issued" -> "Notificare factură emisă"
                "subscription_expired" -> "Notificare abonament expirat"
                "subscription_expiring" -> "Notificare abonament aproape expirat"
                else -> "Notificare RomSMS"
            }

            saveLogToPrefs("$label primită prin Firebase.")
            NotificationStore.add(this, title, body, type)
            showSystemNotification(title, body, openMain = true)
            return
        }

        // App updates take the same display path as the system types but get their own log text.
        if (type == "app_update") {
            saveLogToPrefs("Notificare actualizare aplicație primită prin Firebase.")
            NotificationStore.add(this, title, body, type)
            showSystemNotification(title, body, openMain = true)
            return
        }

        // Technical pushes show nothing; only some of them wake the SMS service.
        if (
            type == "sms_processed" ||
            type == "device_status" ||
            type == "sms_failed" ||
            type == "sms_delivered" ||
            type == "sms_report" ||
            type == "sms_status" ||
            type == "sms_update" ||
            type == "sms_sent" ||
            type == "device_pull" ||
            type == "force_pull" ||
            type == "wake_sms_service" ||
            type == "heartbeat" ||
            type == "sms_queue"
        ) {
            saveLogToPrefs("Push tehnic primit fără notificare vizibilă: $type")

            // Only these three technical types start SmsService. The rest end with the log line
            // alone.
            if (
                type == "device_pull" ||
                type == "wake_sms_service" ||
                type == "force_pull"
            ) {
                startSmsService("Push tehnic: $type")
            }

            return
        }

        // Unknown types, including a missing type, are logged and dropped without storing
        // anything.
        saveLogToPrefs("Push Firebase necunoscut ignorat fără notificare: $type")
    }

    /**
     * Title used when the push omits "title". Types not listed fall to the else branch.
     */
    private fun defaultTitleForType(type: String): String {
        return when (type) {
            "new_order" -> "Comandă nouă"
            "chat_message" -> ""
            "global_notification" -> "Notificare RomSMS"
            "maintenance" -> "Mentenanță RomSMS"
            "invoice_issued" -> "Factură emisă"
            "subscription_expired" -> "Abonament expirat"
            "subscription_expiring" -> "Abonamentul expiră în curând"
            "app_update" -> "Actualizare RomSMS"
            else -> ""
        }
    }

    /**
     * Body used when the push has neither "message" nor "body". The two wake types have entries
     * here even though their branch never shows a notification.
     */
    private fun defaultMessageForType(type: String): String {
        return when (type) {
            "new_order" -> "Ai primit o comandă nouă."
            "chat_message" -> "Ai primit un mesaj nou în aplicație."
            "global_notification" -> "Ai primit o notificare nouă de la RomSMS."
            "maintenance" -> "RomSMS are o notificare de mentenanță."
            "invoice_issued" -> "Factura pentru abonamentul tău RomSMS a fost emisă."
            "subscription_expired" -> "Abonamentul tău RomSMS a expirat."
            "subscription_expiring" -> "Abonamentul tău RomSMS expiră în curând."
            "app_update" -> "Este disponibilă o actualizare pentru aplicația RomSMS."
            "wake_sms_service" -> "Serviciul RomSMS a fost trezit."
            "force_pull" -> "Serviciul RomSMS a fost trezit."
            else -> "Ai primit o notificare RomSMS."
        }
    }

    /**
     * Increments the stored unread count by one per chat push and overwrites the last message, so
     * only the newest text is kept.
     */
    private fun saveUnreadChat(message: String) {
        val prefs = getSharedPreferences("", Context.MODE_PRIVATE)
        val current = prefs.getInt("chat_unread_count", 0)

        prefs.edit()
            .putInt("chat_unread_count", current + 1)
            .putString("last_chat_message", message)
            .apply()
    }

    /**
     * Shows a chat push on the chat channel. Tapping it opens NotificationsActivity with the
     * from_notification extra.
     */
    private fun showChatNotification(title: String, body: String) {
        createChatChannel()

        val openChatIntent = Intent(
            this,
            NotificationsActivity::class.java
        ).apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP

            putExtra("from_notification", true)
        }

        // Each notification kind uses its own request code (9002, 9102, 9202). FLAG_UPDATE_CURRENT
        // then refreshes only that kind's PendingIntent and leaves the others' extras alone.
        // FLAG_IMMUTABLE is mandatory for apps targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            9002,
            openChatIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = buildNotification(
            channelId = chatChannelId,
            title = title,
            body = body,
            pendingIntent = pendingIntent,
            category = Notification.CATEGORY_MESSAGE
        )

        val manager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The millisecond clock is truncated to Int and added with wrapping arithmetic, so the id
        // may be negative. It still differs between pushes that arrive in different milliseconds.
        manager.notify(
            chatNotificationId + System.currentTimeMillis().toInt(),
            notification
        )
    }

    private fun showOrderNotification(title: String, body: String) {
        createOrderChannel()

        val openIntent = Intent(
            this,
            NotificationsActivity::class.java
        ).apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP

            putExtra("from_order_notification", true)
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            9102,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = buildNotification(
            channelId = orderChannelId,
            title = title,
            body = body,
            pendingIntent = pendingIntent,
            category = Notification.CATEGORY_EVENT
        )

        val manager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.notify(
            orderNotificationId + System.currentTimeMillis().toInt(),
            notification
        )
    }

    /**
     * Shared by the system types and app updates. With openMain false the notification would have
     * no tap action; every call in this class passes true.
     */
    private fun showSystemNotification(
        title: String,
        body: String,
        openMain: Boolean = true
    ) {
        createSystemChannel()

        val openIntent = Intent(
            this,
            NotificationsActivity::class.java
        ).apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP

            putExtra("from_system_notification", true)
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            9202,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = buildNotification(
            channelId = systemChannelId,
            title = title,
            body = body,
            pendingIntent = if (openMain) pendingIntent else null,
            category = Notification.CATEGORY_STATUS
        )

        val manager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.notify(
            systemNotificationId + System.currentTimeMillis().toInt(),
            notification
        )
    }

    /**
     * Both branches set the same content. From Android O the channel's importance, sound and
     * vibration apply and setPriority is ignored. Before O there are no channels, so priority and
     * setDefaults decide the sound and vibration.
     */
    private fun buildNotification(
        channelId: String,
        title: String,
        body: String,
        pendingIntent: PendingIntent?,
        category: String
    ): Notification {
        // The channel must already exist for the id passed here. Each show method calls its create
        // method first to guarantee this.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setSmallIcon(android.R.drawable.sym_action_email)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(category)
                .build()
        } else {
            // This suppresses the deprecation of the builder constructor that takes no channel,
            // which is only used below Android O.
            @Suppress("DEPRECATION")
            Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setSmallIcon(android.R.drawable.sym_action_email)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(category)
                .setDefaults(
                    Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE
                )
                .build()
        }
    }

    /**
     * Channels exist only from Android O. Calling createNotificationChannel again with an existing
     * id does not duplicate the channel, so this runs safely before every chat notification.
     */
    private fun createChatChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val soundUri: Uri =
                Settings.System.DEFAULT_NOTIFICATION_URI

            // The chat channel uses the instant-communication usage, while the order and system
            // channels use event and general notification usage.
            @Suppress("DEPRECATION")
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            // IMPORTANCE_HIGH lets the notification appear as a heads-up banner with sound.
            // VISIBILITY_PUBLIC shows the full text on the lock screen.
            val channel = NotificationChannel(
                chatChannelId,
                "ROM SMS Chat",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificări pentru mesaje chat ROM SMS"
                enableVibration(true)
                vibrationPattern = longArrayOf()
                setSound(soundUri, audioAttributes)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(true)
            }

            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            manager.createNotificationChannel(channel)
        }
    }

    private fun createOrderChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val soundUri: Uri =
                Settings.System.DEFAULT_NOTIFICATION_URI

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                orderChannelId,
                "ROM SMS Comenzi",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificări pentru comenzi noi primite din WooCommerce"
                enableVibration(true)
                vibrationPattern = longArrayOf()
                setSound(soundUri, audioAttributes)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(true)
            }

            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            manager.createNotificationChannel(channel)
        }
    }

    private fun createSystemChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val soundUri: Uri =
                Settings.System.DEFAULT_NOTIFICATION_URI

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                systemChannelId,
                "ROM SMS Sistem",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificări RomSMS pentru abonamente, facturi, mentenanță și anunțuri importante"
                enableVibration(true)
                vibrationPattern = longArrayOf()
                setSound(soundUri, audioAttributes)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(true)
            }

            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Network I/O is not allowed on the main thread, where FCM callbacks may run, so the whole
     * upload runs on a new thread.
     */
    private fun uploadTokenToServer(token: String) {
        thread {
            try {
                val prefs = getSharedPreferences("", Context.MODE_PRIVATE)

                val apiUrl = prefs.getString("api_url", "") ?: ""
                val deviceKey = prefs.getString("device_key", "") ?: ""

                // Without both an API URL and a device key there is no endpoint to post to. The
                // upload is skipped with a log line.
                if (apiUrl.isBlank() || deviceKey.isBlank() || token.isBlank()) {
                    saveLogToPrefs("Firebase token nu poate fi trimis: lipsește API URL sau Device Key.")
                    return@thread
                }

                val base = apiUrl.trimEnd(*charArrayOf())

                val postData =
                    "device_key=${enc(deviceKey)}&fcm_token=${enc(token)}"

                // The token endpoint is the base URL followed by /device/token. The body is
                // form-encoded, so both values go through enc.
                val url = URL("$base/device/token")
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                // Reading responseCode completes the request and waits for the reply. The finally
                // block closes the connection even when writing or reading throws.
                val code = try {
                    conn.outputStream.use {
                        it.write(postData.toByteArray(StandardCharsets.UTF_8))
                    }

                    conn.responseCode
                } finally {
                    conn.disconnect()
                }

                // Any 2xx status counts as stored. Other statuses are logged with their code.
                if (code in 200..299) {
                    saveLogToPrefs("Firebase token trimis la server.")
                } else {
                    saveLogToPrefs("Firebase token netrimis. HTTP $code")
                }
            } catch (e: Exception) {
                saveLogToPrefs(
                    "Eroare trimitere Firebase token: ${e.message ?: "necunoscută"}"
                )
            }
        }
    }

    /**
     * Asks SmsService to pull work, tagging the intent with its cause. Any failure is logged
     * rather than thrown back to the FCM callback.
     */
    private fun startSmsService(reason: String) {
        try {
            // The lock is taken before the start request so the CPU stays awake while the service
            // comes up. Its 60-second timeout frees it even if nothing releases it.
            acquireStaticWakeLock(this)

            val serviceIntent = Intent(
                this,
                SmsService::class.java
            ).apply {
                action = "ROMSMS_FORCE_PULL"
                putExtra("from_firebase", true)
                putExtra("reason", reason)
            }

            // From Android O a background app must use startForegroundService. The service then
            // has to call startForeground within a few seconds or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(
                    this,
                    serviceIntent
                )
            } else {
                startService(serviceIntent)
            }

            AlarmReceiver.scheduleNext(this)
        } catch (e: Exception) {
            saveLogToPrefs(
                "Firebase nu a putut porni serviciul: ${e.message ?: "eroare necunoscută"}"
            )
            // This release runs only on the failure path. On success the lock is left held until
            // its timeout or another release.
            releaseStaticWakeLock()
        }
    }

    /**
     * This uses form encoding, so a space in a token or key becomes "+".
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8")

    /**
     * Appends to the local log and mirrors the line remotely. Exceptions are swallowed, so logging
     * can never break message handling.
     */
    private fun saveLogToPrefs(message: String) {
        try {
            val prefs = getSharedPreferences("", Context.MODE_PRIVATE)
            val old = prefs.getString("sms_log", "") ?: ""

            val time = SimpleDateFormat(
                "",
                Locale.getDefault()
            ).format(Date())

            val line = "[$time] $message"

            // The newest entry goes first, and only the first 80 lines are kept, so older lines
            // drop off the end.
            val updated =
                if (old.isBlank()) line else line + "\n" + old

            prefs.edit()
                .putString(
                    "sms_log",
                    updated.lines().take(80).joinToString("\n")
                )
                .apply()

            // The level is chosen by case-insensitive substrings in the order error, warning,
            // success, info. For example, the missing-URL message contains both "lips" and
            // "trimis", and it is tagged warning because that check comes first.
            val level =
                when {
                    message.contains("Eroare", true) ||
                            message.contains("eșuat", true) ||
                            message.contains("failed", true) ||
                            message.contains("refuz", true) -> "error"

                    message.contains("Avert", true) ||
                            message.contains("lips", true) -> "warning"

                    message.contains("succes", true) ||
                            message.contains("trimis", true) ||
                            message.contains("pornit", true) -> "success"

                    else -> "info"
                }

            // The remote copy gets the level computed above and a fixed source pair.
            RomSmsRemoteLogger.remoteOnly(
                this,
                message,
                level,
                "firebase",
                "android_firebase"
            )
        } catch (_: Exception) {
        }
    }

    /**
     * The state here is shared across the process, so the wake lock survives between service
     * instances.
     */
    companion object {
        /**
         * This is created lazily on the first acquire and then reused for every later call.
         */
        private var serviceWakeLock: PowerManager.WakeLock? = null

        /**
         * Synchronized on the companion object, so acquire and release cannot interleave and
         * create two locks.
         */
        @Synchronized
        fun acquireStaticWakeLock(context: Context) {
            if (serviceWakeLock == null) {
                val powerManager =
                    context.getSystemService(Context.POWER_SERVICE) as PowerManager

                serviceWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "ROMSMS::StaticFirebaseWakeLock"
                ).apply {
                    // Without reference counting, a single release frees the lock however many
                    // times it was acquired.
                    setReferenceCounted(false)
                }
            }

            try {
                // Each acquire restarts the 60-second timeout. Errors are ignored so a failed
                // acquire does not stop the service from starting.
                serviceWakeLock?.acquire(60_000L)
            } catch (_: Exception) {
            }
        }

        /**
         * This releases only if the lock is currently held, so calling it when nothing is held
         * does nothing.
         */
        @Synchronized
        fun releaseStaticWakeLock() {
            try {
                if (serviceWakeLock?.isHeld == true) {
                    serviceWakeLock?.release()
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Fetches the current token asynchronously, caches it and uploads it off the main thread.
         * A failed fetch has no listener and is silently dropped.
         */
        fun refreshAndUploadToken(context: Context) {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    context.getSharedPreferences("", Context.MODE_PRIVATE)
                        .edit()
                        .putString("fcm_token", token)
                        .apply()

                    // Task success listeners run on the main thread by default, so the HTTP call
                    // is moved to a new thread.
                    thread {
                        uploadTokenStatic(context, token)
                    }
                }
        }

        /**
         * This is the same request as uploadTokenToServer, but without logging, for callers that
         * have only a Context.
         */
        private fun uploadTokenStatic(context: Context, token: String) {
            try {
                val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)

                val apiUrl = prefs.getString("api_url", "") ?: ""
                val deviceKey = prefs.getString("device_key", "") ?: ""

                // If the URL, key or token is blank, it returns quietly with no log entry.
                if (apiUrl.isBlank() || deviceKey.isBlank() || token.isBlank()) {
                    return
                }

                val base = apiUrl.trimEnd(*charArrayOf())
                val postData =
                    "device_key=${enc(deviceKey)}&fcm_token=${enc(token)}"

                val url = URL("$base/device/token")
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                try {
                    conn.outputStream.use {
                        it.write(postData.toByteArray(StandardCharsets.UTF_8))
                    }

                    // The value is discarded. Reading it only forces the request to be sent and
                    // the response to be awaited before disconnecting.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
            }
        }

        /**
         * The companion needs its own copy because it cannot call the instance method enc.
         */
        private fun enc(s: String): String =
            URLEncoder.encode(s, "UTF-8")
    }
}
