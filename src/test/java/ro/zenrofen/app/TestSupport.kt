package ro.zenrofen.app

import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage

/** Waits up to ten seconds for work that the app does on its own threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun saveSettings(context: Context, apiUrl: String, deviceKey: String) {
    context.getSharedPreferences("", Context.MODE_PRIVATE).edit()
        .putString("api_url", apiUrl)
        .putString("device_key", deviceKey)
        .commit()
}

/** A push as Firebase hands it to the service: the data as string extras of a Bundle. */
fun push(vararg data: Pair<String, String>): RemoteMessage =
    RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })
