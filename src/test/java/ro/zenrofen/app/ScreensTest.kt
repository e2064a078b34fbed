package ro.zenrofen.app

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ShopServer

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = ShopServer()

    @After
    fun tearDown() = server.close()

    @Test
    fun saveStoresTheSettingsSchedulesTheAlarmAndTheNextTokenReachesTheServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.apiUrlInput.setText(server.url)
        activity.deviceKeyInput.setText("dev-9")
        activity.saveButton.performClick()

        assertEquals("Setări salvate. Firebase nu este configurat.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        Robolectric.setupService(RomSmsFirebaseService::class.java).onNewToken("tok-9")
        waitFor("the token upload") { server.tokens["dev-9"] == "tok-9" }
    }

    @Test
    fun inboxOpenedFromAnOrderNotificationMarksReadDeletesAndActsOnTheMenu() {
        NotificationStore.add(app, "Vechi", "mesaj vechi")
        Robolectric.setupService(RomSmsFirebaseService::class.java)
            .onMessageReceived(push("type" to "new_order", "title" to "Comanda #8"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

        val activity = Robolectric
            .buildActivity(NotificationsActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
            .setup().get()
        val list = activity.listView

        assertEquals("Notificări (2 necitite)", activity.title)
        val row = list.adapter.getView(0, null, list)
        assertEquals("● Comanda #8", row.findViewById<TextView>(android.R.id.text1)!!.text.toString())

        list.performItemClick(null, 0, 0)
        assertEquals("Notificări (1 necitite)", activity.title)
        assertEquals(true, NotificationStore.getAll(app)[0].isRead)

        list.onItemLongClickListener!!.onItemLongClick(list, null, 0, 0)
        assertEquals(listOf("Vechi"), NotificationStore.getAll(app).map { it.title })
        assertEquals(1, list.adapter.count)

        shadowOf(activity).clickMenuItem(NotificationsActivity.MENU_MARK_ALL_READ)
        assertEquals("Notificări (0 necitite)", activity.title)

        shadowOf(activity).clickMenuItem(NotificationsActivity.MENU_DELETE_ALL)
        assertEquals(0, list.adapter.count)
    }
}
