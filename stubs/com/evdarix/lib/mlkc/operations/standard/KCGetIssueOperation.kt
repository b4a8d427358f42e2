// Stand-in for the kiosk library's issue fetch (com.evdarix.lib.mlkc): reads
// {baseUrl}/issues/{mid}.json over HTTP, stores the issue and tells the listeners.
package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import io.realm.Realm
import org.json.JSONObject
import java.net.URL

class KCGetIssueOperation(private val kcContext: KCContext, private val mid: String) {

    interface Listener {
        fun onStartGetIssue(pMid: String)
        fun onSuccessGetIssue(pMid: String)
        fun onFailureGetIssue(pMid: String)
    }

    fun start() {
        kcContext.tell(Listener::class.java) { it.onStartGetIssue(mid) }
        kcContext.executor.execute {
            val stored = try {
                val json = JSONObject(URL("${kcContext.baseUrl}/issues/$mid.json").readText())
                val issue = KCIssue(
                    mid = json.getString("mid"),
                    objectId = json.optString("objectId", mid),
                    title = json.optString("title", null),
                    date = json.optString("date", null),
                    isFree = json.optBoolean("isFree"),
                    localizedPrice = json.optString("localizedPrice", null)
                )
                Realm.getDefaultInstance().executeTransaction { it.insertOrUpdate(issue) }
                issue.mid == mid
            } catch (e: Exception) {
                false
            }
            kcContext.tell(Listener::class.java) { if (stored) it.onSuccessGetIssue(mid) else it.onFailureGetIssue(mid) }
        }
    }
}
