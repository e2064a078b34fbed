package ro.zenrofen.app

import android.app.NotificationManager
import android.telephony.SmsManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

/**
 * Runs the app here, playing the parts of Android and Firebase (see the README):
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val device = System.getProperty("device") ?: "device-1"

        ShopServer().use { server ->
            server.queueSms(
                device,
                System.getProperty("phone") ?: "0712345678",
                System.getProperty("text") ?: "Comanda ta a fost expediată."
            )

            val settings = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settings.apiUrlInput.setText(server.url)
            settings.deviceKeyInput.setText(device)
            settings.saveButton.performClick()

            val data = listOfNotNull(
                "type" to (System.getProperty("type") ?: "new_order"),
                System.getProperty("title")?.let { "title" to it },
                System.getProperty("message")?.let { "message" to it }
            )
            val firebase = Robolectric.setupService(RomSmsFirebaseService::class.java)
            firebase.onNewToken("token-1")
            firebase.onMessageReceived(push(*data.toTypedArray()))

            // Android's part: each SmsService start that was asked for, in turn.
            generateSequence { shadowOf(app).nextStartedService }.forEach { requested ->
                val service = Robolectric.buildService(SmsService::class.java, requested).create().startCommand(0, 1).get()
                waitFor("the SMS service to stop") { shadowOf(service).isStoppedBySelf }
            }
            Thread.sleep(1000) // the log lines travel on their own threads

            println("Inbox:")
            NotificationStore.getAll(app).forEach { println("  [${it.type}] ${it.title}: ${it.message}") }
            println("Notifications:")
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                println("  ${it.channelId}: ${it.extras.getString("android.title")} / ${it.extras.getCharSequence("android.text")}")
            }
            println("SMS handed to SmsManager (the last one):")
            shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()))
                .lastSentMultipartTextMessageParams
                ?.let { println("  ${it.destinationAddress}: ${it.parts.joinToString("")}") }
            println("Server: tokens ${server.tokens}")
            println("Server: device status ${server.statuses[device]}")
            println("Server: log lines")
            server.logs.forEach { println("  ${it["level"]} ${it["source"]}: ${it["message"]}") }
        }
    }
}
