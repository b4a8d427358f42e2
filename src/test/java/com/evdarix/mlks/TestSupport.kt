/*
 * Helpers that every test calls: they reset the Realm store, launch HomeActivity, run the paused
 * main looper, poll for conditions and serve files over HTTP for the kiosk library. A typical test
 * calls resetStore, optionally serve, then launchHome. It reads views only after idle or waitFor
 * has run the posted work.
 */
package com.evdarix.mlks

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.module.home.HomeActivity
import com.sun.net.httpserver.HttpServer

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.BillingStandIn
import java.io.File
import java.net.InetSocketAddress

/** Shared by the tests and the start: the store, the app, HomeActivity, a local kiosk server. */
object TestSupport {

    /**
     * The cast throws if the running application is not a KSApplication.
     */
    val app: KSApplication get() = RuntimeEnvironment.getApplication() as KSApplication

    /**
     * Deletes every record and inserts the given ones in a single transaction. It then clears the
     * paid products, so purchases never carry over between tests.
     */
    fun resetStore(vararg records: Any) {
        val realm = Utils.getRealmInstance()
        realm.executeTransaction { r ->
            r.where(Any::class.java).findAll().forEach { r.delete(it) }
            records.forEach { r.insertOrUpdate(it) }
        }
        BillingStandIn.paidProducts.clear()
    }

    fun launchHome(intent: Intent = Intent()): HomeActivity {
        // Mutates the caller's intent so it targets HomeActivity, whatever it was built for.
        intent.setClass(app, HomeActivity::class.java)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // setup has already driven the lifecycle to resumed; idle then runs whatever the activity
        // posted on the way.
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for work that ends on a background thread. */
    fun waitFor(condition: () -> Boolean) {
        // Runs up to 200 rounds with a 25 ms sleep, about five seconds in all. idle comes first in
        // each round, so results posted to the main thread are delivered before the check.
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not met in time")
    }

    /** Serves the folder over HTTP on a free local port and points the kiosk library at it. */
    fun serve(folder: File): HttpServer {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            // The request path is resolved below the folder, so /issues/i1.json maps to
            // folder/issues/i1.json; directories and missing files get 404 with no body.
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        // KCContext reads this property on every baseUrl access, so it must be set before the app
        // starts fetching.
        System.setProperty("mlkc.baseUrl", "http://localhost:${server.address.port}")
        return server
    }

    /** The texts of the shown TextViews under the view. */
    fun texts(view: View?): List<String> = when {
        // isShown also fails when an ancestor is hidden or the view is detached, so hidden
        // branches add nothing. The order is depth-first, and buttons and switches count because
        // they are TextViews.
        view == null || !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
