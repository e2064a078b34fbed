package ro.zenrofen.app

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

/**
 * The in-app inbox: tap marks an item read, long press deletes it.
 */
class NotificationsActivity : Activity() {

    lateinit var listView: ListView
    private var items: List<AppNotificationItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        listView = ListView(this).apply {
            setOnItemClickListener { _, _, position, _ ->
                NotificationStore.markRead(this@NotificationsActivity, items[position].id)
                refresh()
            }
            setOnItemLongClickListener { _, _, position, _ ->
                NotificationStore.delete(this@NotificationsActivity, items[position].id)
                refresh()
                true
            }
        }

        setContentView(listView)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_MARK_ALL_READ, Menu.NONE, "Marchează toate ca citite")
        menu.add(Menu.NONE, MENU_DELETE_ALL, Menu.NONE, "Șterge toate")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_MARK_ALL_READ -> NotificationStore.markAllRead(this)
            MENU_DELETE_ALL -> NotificationStore.deleteAll(this)
            else -> return super.onOptionsItemSelected(item)
        }
        refresh()
        return true
    }

    private fun refresh() {
        items = NotificationStore.getAll(this)
        title = "Notificări (${NotificationStore.unreadCount(this)} necitite)"

        listView.adapter = object : ArrayAdapter<AppNotificationItem>(
            this,
            android.R.layout.simple_list_item_2,
            android.R.id.text1,
            items
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val item = items[position]

                view.findViewById<TextView>(android.R.id.text1)!!.text =
                    if (item.isRead) item.title else "● ${item.title}"
                view.findViewById<TextView>(android.R.id.text2)!!.text = item.message

                return view
            }
        }
    }

    companion object {
        const val MENU_MARK_ALL_READ = 1
        const val MENU_DELETE_ALL = 2
    }
}
