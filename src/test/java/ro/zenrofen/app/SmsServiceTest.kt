package ro.zenrofen.app

import android.app.AlarmManager
import android.app.Application
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.telephony.SmsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

@RunWith(RobolectricTestRunner::class)
class SmsServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = ShopServer()

    @After
    fun tearDown() = server.close()

    /** Plays Android's part: starts the service that was asked for and waits for its pull to end. */
    private fun runRequestedSmsService() {
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(SmsService::class.java, intent).create().startCommand(0, 1).get()
        waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
    }

    private fun staticWakeLock(): PowerManager.WakeLock =
        RomSmsFirebaseService::class.java.getDeclaredField("serviceWakeLock")
            .apply { isAccessible = true }.get(null) as PowerManager.WakeLock

    @Test
    fun forcePullSendsEachQueuedSmsReportsTheDeviceAndReleasesTheWakeLock() {
        saveSettings(app, server.url, "dev-1")
        server.queueSms("dev-1", "0711111111", "Comanda 1 a fost expediată")
        server.queueSms("dev-1", "0722222222", "Comanda 2 ".repeat(30))

        Robolectric.setupService(RomSmsFirebaseService::class.java).onMessageReceived(push("type" to "force_pull"))
        assertTrue(staticWakeLock().isHeld)
        runRequestedSmsService()

        assertTrue(server.queued("dev-1").isEmpty())
        val status = server.statuses.getValue("dev-1")
        assertEquals(Build.MODEL, status["model"])
        assertEquals("Push tehnic: force_pull", status["last_status_note"])
        val last = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())).lastSentMultipartTextMessageParams
        assertEquals("0722222222", last.destinationAddress)
        assertEquals("Comanda 2 ".repeat(30), last.parts.joinToString(""))
        waitFor("both sends logged") {
            server.logs.map { it["message"] }.containsAll(
                listOf("SMS #1 trimis către 0711111111.", "SMS #2 trimis către 0722222222.")
            )
        }
        assertFalse(staticWakeLock().isHeld)
    }

    @Test
    fun blankSettingsRequestNothing() {
        Robolectric.setupService(RomSmsFirebaseService::class.java).onMessageReceived(push("type" to "wake_sms_service"))

        runRequestedSmsService()

        assertTrue(server.statuses.isEmpty())
        assertFalse(staticWakeLock().isHeld)
    }

    @Test
    fun scheduleNextSetsOneAlarmAndFiringItWakesTheServiceAndSetsTheNext() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        AlarmReceiver.scheduleNext(app)
        AlarmReceiver.scheduleNext(app)

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertTrue(alarm.isAllowWhileIdle)
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)

        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(SmsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(alarms.scheduledAlarms.single().triggerAtMs >= alarm.triggerAtMs)
    }
}
