package ro.zenrofen.app

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationStoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTheNewest500First() {
        repeat(501) { NotificationStore.add(app, "T$it", "m") }

        val all = NotificationStore.getAll(app)
        assertEquals(500, all.size)
        assertEquals("T500", all.first().title)
        assertEquals("T1", all.last().title)
    }

    @Test
    fun addsInTheSameMillisecondStillGetTheirOwnIds() {
        repeat(200) {
            NotificationStore.deleteAll(app)
            NotificationStore.add(app, "A", "m")
            NotificationStore.add(app, "B", "m")
            val (b, a) = NotificationStore.getAll(app)
            assertNotEquals(a.id, b.id)
        }
    }

    @Test
    fun markReadMarkAllReadDeleteAndDeleteAllActOnTheRightItems() {
        listOf("A", "B", "C").forEach { NotificationStore.add(app, it, "m") }
        val (c, b, a) = NotificationStore.getAll(app)

        NotificationStore.markRead(app, b.id)
        assertEquals(listOf(false, true, false), NotificationStore.getAll(app).map { it.isRead })
        assertEquals(2, NotificationStore.unreadCount(app))

        NotificationStore.delete(app, a.id)
        assertEquals(listOf(c.id, b.id), NotificationStore.getAll(app).map { it.id })

        NotificationStore.markAllRead(app)
        assertEquals(0, NotificationStore.unreadCount(app))

        NotificationStore.deleteAll(app)
        assertTrue(NotificationStore.getAll(app).isEmpty())
    }

    @Test
    fun brokenStoredEntriesTakeDefaultsAndBadJsonReadsEmpty() {
        val prefs = app.getSharedPreferences("rom_sms", Context.MODE_PRIVATE)
        prefs.edit().putString("app_notifications_json", """[{"createdAt":9}, 3, {"id":7,"title":"A","createdAt":5}]""").commit()

        val (broken, whole) = NotificationStore.getAll(app)
        NotificationStore.add(app, "", "m", "")
        val blank = NotificationStore.getAll(app).first()

        assertEquals(listOf(blank.title, "", "general", false), listOf(broken.title, broken.message, broken.type, broken.isRead))
        assertEquals("general", blank.type)
        assertEquals(listOf(7L, "A"), listOf(whole.id, whole.title))
        assertTrue(broken.id > 0 && broken.id != whole.id)

        prefs.edit().putString("app_notifications_json", "not json").commit()
        assertTrue(NotificationStore.getAll(app).isEmpty())
    }

    @Test
    fun deviceInfoBodyEncodesEveryTextField() {
        val form = DeviceInfo.body(app, "k&1=2", "a b&c=d").split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=') }

        assertEquals(10, form.size)
        assertEquals("k%261%3D2", form["device_key"])
        assertEquals("a+b%26c%3Dd", form["last_status_note"])
        assertEquals("1.0", form["app_version"])
    }
}
