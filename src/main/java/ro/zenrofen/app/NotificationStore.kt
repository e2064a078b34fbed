/*
 * Keeps a capped list of in-app notifications as a single JSON array string in private shared
 * preferences. Every public method is synchronized on the object. Each change reads the whole list
 * through getAll, edits it in memory and writes it all back through saveList. getAll tolerates
 * damaged data and always returns items newest first by createdAt, so saved lists follow that
 * order too.
 */
package ro.zenrofen.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object NotificationStore {
    private const val PREFS = "rom_sms"
    private const val KEY_LIST = "app_notifications_json"
    /**
     * add trims to this many items after inserting, dropping the oldest by createdAt.
     */
    private const val MAX_ITEMS = 500

    /**
     * The id comes from the current millis, or is one above the highest stored id when that is
     * not newer, so two adds in the same millisecond still get their own ids.
     */
    @Synchronized
    fun add(context: Context, title: String, message: String, type: String = "general") {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // getAll is sorted newest first, so inserting at index 0 and then taking the first
        // MAX_ITEMS keeps the newest ones.
        val oldList = getAll(context).toMutableList()
        // createdAt takes its own clock reading, so it can differ from the id.
        oldList.add(
            0,
            AppNotificationItem(
                id = maxOf(System.currentTimeMillis(), (oldList.maxOfOrNull { it.id } ?: 0L) + 1),
                title = title.ifBlank { "Notificare RomSMS" },
                message = message,
                type = type.ifBlank { "general" },
                createdAt = System.currentTimeMillis(),
                isRead = false
            )
        )
        saveList(sp, oldList.take(MAX_ITEMS))
    }

    @Synchronized
    fun getAll(context: Context): List<AppNotificationItem> {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as an empty array.
        val raw = sp.getString(KEY_LIST, "[]") ?: "[]"
        val out = mutableListOf<AppNotificationItem>()
        // On a parse error the items read so far are kept
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped and missing fields get defaults. A missing id
                // becomes the current millis plus the index, recomputed on each read until a save
                // stores it.
                val o: JSONObject = arr.optJSONObject(i) ?: continue
                out.add(
                    AppNotificationItem(
                        id = o.optLong("id", System.currentTimeMillis() + i),
                        title = o.optString("title", "Notificare RomSMS"),
                        message = o.optString("message", ""),
                        type = o.optString("type", "general"),
                        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                        isRead = o.optBoolean("isRead", false)
                    )
                )
            }
        } catch (_: Exception) {}
        // Equal createdAt values keep their stored order, since this sort is stable.
        return out.sortedByDescending { it.createdAt }
    }

    @Synchronized
    fun unreadCount(context: Context): Int = getAll(context).count { !it.isRead }

    @Synchronized
    fun markRead(context: Context, id: Long) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An unknown id changes nothing, but the list is still rewritten in sorted order.
        val list = getAll(context).map { if (it.id == id) it.copy(isRead = true) else it }
        saveList(sp, list)
    }

    @Synchronized
    fun markAllRead(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val list = getAll(context).map { it.copy(isRead = true) }
        saveList(sp, list)
    }

    @Synchronized
    fun delete(context: Context, id: Long) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val list = getAll(context).filter { it.id != id }
        saveList(sp, list)
    }

    @Synchronized
    fun deleteAll(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.edit().putString(KEY_LIST, "[]").apply()
    }

    /**
     * Writes the given order with the same keys getAll reads, replacing the stored value. apply
     * updates memory at once and writes to disk in the background.
     */
    private fun saveList(sp: SharedPreferences, list: List<AppNotificationItem>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("title", it.title)
                    .put("message", it.message)
                    .put("type", it.type)
                    .put("createdAt", it.createdAt)
                    .put("isRead", it.isRead)
            )
        }
        sp.edit().putString(KEY_LIST, arr.toString()).apply()
    }
}
