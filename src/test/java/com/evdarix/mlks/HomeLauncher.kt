/*
 * Builds the records named in a seed file by reflection, stores them, launches HomeActivity with
 * extras parsed from a system property, and prints the title, both menus, the shown texts of the
 * content and every activity the app started. All setup goes through TestSupport. The store is
 * emptied and refilled before the launch, and the main looper is drained before any view is read.
 */
package com.evdarix.mlks

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start (the host's part, not a test): starts HomeActivity under Robolectric and prints what
 * the screen shows and the intents the app started. Options, as -D system properties:
 * seed=FILE.json, records to store first, {"KCIssue": [{"mid": ..}], "KCFeedArticle": [..], ..};
 * extras=KEY=VALUE,KEY=VALUE for the launch intent (true and false become booleans);
 * mlkc.baseUrl=URL, where the kiosk data is served.
 */
@RunWith(RobolectricTestRunner::class)
class HomeLauncher {

    /**
     * Package prefixes tried in this order when a class name is resolved; the first one that loads
     * is used.
     */
    private val models = listOf("com.evdarix.lib.mlkc.model.", "com.evdarix.lib.mlkc.model.feed.", "com.evdarix.lib.mlkc.model.pressreview.")

    private fun record(className: String, json: JSONObject): Any {
        // For the key KCFeedArticle the first prefix fails to load and the second gives the feed
        // model; a name found under no prefix makes firstNotNullOf throw NoSuchElementException.
        val type = models.firstNotNullOf { runCatching { Class.forName(it + className) }.getOrNull() }
        // Needs a no-argument constructor, which Kotlin generates when every primary constructor
        // parameter has a default.
        val record = type.getDeclaredConstructor().newInstance()
        for (name in json.keys()) {
            // Each JSON key must match a declared field exactly, or getDeclaredField throws.
            val field = type.getDeclaredField(name)
            field.isAccessible = true
            val value = json.get(name)
            // A nested object is built from the field's own type, so {"feed": {"mid": "f1"}}
            // becomes a KCFeed; JSON null becomes Kotlin null, and any other value is set as
            // parsed.
            field.set(record, if (value is JSONObject) record(field.type.simpleName, value) else if (value == JSONObject.NULL) null else value)
        }
        return record
    }

    @Test
    fun start() {
        val seed = System.getProperty("seed")?.let { JSONObject(File(it).readText()) }
        // The arrays of all seed keys are flattened into one vararg, so every record goes in one
        // transaction; with no seed the store is only emptied.
        TestSupport.resetStore(*seed?.keys()?.asSequence()?.flatMap { className ->
            val records = seed.getJSONArray(className)
            (0 until records.length()).map { record(className, records.getJSONObject(it)) }
        }?.toList().orEmpty().toTypedArray())
        val intent = Intent()
        // Entries without an equals sign are dropped. With limit 2 only the first one splits, so
        // a=b=c gives key a and value b=c. A value can never hold a comma.
        System.getProperty("extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            val (key, value) = it.split("=", limit = 2)
            if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        val activity = TestSupport.launchHome(intent)
        // Gives work running off the main thread half a second to post back before the looper is
        // drained.
        Thread.sleep(500)
        TestSupport.idle()
        val bottom = activity.findViewById<LinearLayout>(R.id.home_bottom_menu)
        println("== title: ${activity.title}")
        println("== bottom menu: " + (0 until bottom.childCount).joinToString(" | ") {
            val entry = bottom.getChildAt(it) as TextView
            entry.text.toString() + if (entry.isSelected) " (selected)" else ""
        })
        val drawer = activity.findViewById<LinearLayout>(R.id.home_drawer_menu)
        // Children that are not TextViews, such as separators, print as ----.
        println("== drawer: " + (0 until drawer.childCount).joinToString(" | ") { (drawer.getChildAt(it) as? TextView)?.text ?: "----" })
        println("== screen: " + TestSupport.texts(activity.findViewById(R.id.home_content)).joinToString(" | "))
        val application = shadowOf(activity.application)
        // Each read of nextStartedActivity removes that intent, so the sequence prints every
        // started activity once, with its extras as a map, and stops at the first null.
        generateSequence { application.nextStartedActivity }.forEach { println("== started: $it ${it.extras?.let { e -> e.keySet().associateWith { k -> e.get(k) } } ?: ""}") }
    }
}
