// Stand-in for the kiosk library's context (com.evdarix.lib.mlkc): holds the listeners that the
// operations tell, on the main thread, and runs the operations' network work in the background.
package com.evdarix.lib.mlkc.context

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

data class RequestContext(val triggerSource: Int, val articleMid: String?, val page: Int, val title: String?)

class KCContext(val context: Context) {

    private val listeners = CopyOnWriteArrayList<Any>()
    private val mainHandler = Handler(Looper.getMainLooper())
    val executor = Executors.newSingleThreadExecutor()

    /** Where the kiosk data is served: the system property mlkc.baseUrl. */
    val baseUrl: String get() = System.getProperty("mlkc.baseUrl", "http://localhost:8080").trimEnd('/')

    fun addListener(listener: Any) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Any) {
        listeners.remove(listener)
    }

    fun <T> tell(type: Class<T>, call: (T) -> Unit) = mainHandler.post {
        listeners.filter { type.isInstance(it) }.forEach { call(type.cast(it)) }
    }
}
