package ro.zenrofen.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

@RunWith(RobolectricTestRunner::class)
class RomSmsFirebaseServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("", Context.MODE_PRIVATE)
    private val server = ShopServer()
    private val service = Robolectric.setupService(RomSmsFirebaseService::class.java)
    private val notifications
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun tearDown() = server.close()

    @Test
    fun newTokenIsStoredUploadedAndWakesTheSmsService() {
        saveSettings(app, server.url, "dev-1")

        service.onNewToken("tok-1")

        assertEquals("tok-1", prefs.getString("fcm_token", null))
        waitFor("the token upload") { server.tokens["dev-1"] == "tok-1" }
        val started = shadowOf(app).nextStartedService
        assertEquals(SmsService::class.java.name, started.component!!.className)
        assertEquals("ROMSMS_FORCE_PULL", started.action)
    }

    @Test
    fun newTokenWithoutSettingsLogsWhatIsMissing() {
        service.onNewToken("tok-1")

        waitFor("the log line") { prefs.getString("sms_log", "")!!.contains("lipsește API URL sau Device Key") }
        assertTrue(server.tokens.isEmpty())
    }

    @Test
    fun orderPushGoesToTheInboxAndOrderChannelAndWakesTheSmsService() {
        service.onMessageReceived(push("type" to "new_order", "title" to "Comanda #7", "message" to "2 produse"))

        val item = NotificationStore.getAll(app).single()
        assertEquals(listOf("Comanda #7", "2 produse", "new_order"), listOf(item.title, item.message, item.type))
        val notification = notifications.single()
        assertEquals("romsms_order_channel_v1", notification.channelId)
        assertEquals(
            NotificationsActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className
        )
        assertEquals("Comandă nouă Firebase", shadowOf(app).nextStartedService.getStringExtra("reason"))
    }

    @Test
    fun chatPushCountsUnreadAndNotifiesOnTheChatChannel() {
        prefs.edit().putInt("chat_unread_count", 2).commit()

        service.onMessageReceived(push("type" to "chat_message", "body" to "Salut"))

        assertEquals(3, prefs.getInt("chat_unread_count", 0))
        assertEquals("Salut", prefs.getString("last_chat_message", null))
        assertEquals("Salut", NotificationStore.getAll(app).single().message)
        assertEquals("romsms_chat_channel_v1", notifications.single().channelId)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun systemPushTakesTheTypeDefaultsAndNotifiesOnTheSystemChannel() {
        service.onMessageReceived(push("type" to "invoice_issued"))

        val item = NotificationStore.getAll(app).single()
        assertEquals("Factură emisă", item.title)
        assertTrue(item.message.startsWith("Factura pentru abonamentul"))
        val notification = notifications.single()
        assertEquals("romsms_system_channel_v1", notification.channelId)
        assertEquals("Factură emisă", notification.extras.getString("android.title"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun technicalAndUnknownPushesOnlyLogAndOnlyPullTypesWake() {
        service.onMessageReceived(push("type" to "sms_delivered"))
        service.onMessageReceived(push("type" to "something_new"))
        assertNull(shadowOf(app).nextStartedService)

        service.onMessageReceived(push("type" to "force_pull"))

        assertEquals("Push tehnic: force_pull", shadowOf(app).nextStartedService.getStringExtra("reason"))
        assertTrue(notifications.isEmpty())
        assertTrue(NotificationStore.getAll(app).isEmpty())
        val log = prefs.getString("sms_log", "")!!
        assertTrue(log.contains("sms_delivered") && log.contains("something_new"))
    }

    @Test
    fun logIsNewestFirstCappedAt80AndEachLineReachesTheServerWithItsLevel() {
        saveSettings(app, server.url, "dev-1")
        prefs.edit().putString("sms_log", (1..80).joinToString("\n") { "old $it" }).commit()

        service.onNewToken("tok-1")

        val levels = { server.logs.associate { it["message"] to it["level"] } }
        waitFor("the log lines") { levels().size == 2 }
        assertEquals("info", levels()["Firebase token actualizat."])
        assertEquals("success", levels()["Firebase token trimis la server."])
        assertEquals("android_firebase", server.logs[0]["channel"])
        val lines = prefs.getString("sms_log", "")!!.lines()
        assertEquals(80, lines.size)
        assertTrue(lines[0].endsWith("Firebase token trimis la server."))
        assertTrue(lines[1].endsWith("Firebase token actualizat."))
        assertEquals("old 78", lines[79])
    }
}
