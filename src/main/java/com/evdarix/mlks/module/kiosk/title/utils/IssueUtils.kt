/*
 * Turns a stored issue's Realm state into an IssueStatusContract stream for the list screens.
 * observeStatus re-reads the issue by objectId whenever the KCContext reports an install event or
 * any status change, and distinctUntilChanged drops readings equal to the last one, so events for
 * other issues emit nothing new.
 */
package com.evdarix.mlks.module.kiosk.title.utils

import android.content.Context

import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSApplication

import io.reactivex.Observable

object IssueUtils {

    /**
     * issueStatus: 0 purchasable (with localizedPrice), 1 downloadable, 2 downloading (with
     * downloadProgress), 3 downloaded, 4 installing, 5 readable.
     */
    data class IssueStatusContract(val issueStatus: Int, val localizedPrice: String?, val downloadProgress: Int)

    /** Emits the status of the stored issue with this objectId now and each time it changes. */
    fun observeStatus(ctx: Context, configuration: KSConfiguration, objectId: String): Observable<IssueStatusContract> =
        Observable.create<IssueStatusContract> { emitter ->
            val kcContext = (ctx.applicationContext as KSApplication).kcContext
            /**
             * Emits nothing when no stored issue has this objectId.
             */
            fun emitStatus() {
                val issue = Utils.getRealmInstance().where(KCIssue::class.java).equalTo("objectId", objectId).findFirst()
                    ?: return
                // A paid issue with status NONE maps to 0 and every other reading is raised to at
                // least 1, so 0 always means paid and not bought; HomeListFragment indexes
                // six-entry arrays with it, so it must stay within 0 to 5.
                val status = if (issue.rawStatus == KCIssue.Status.NONE.toInt() && !issue.isFree) 0 else maxOf(issue.rawStatus, 1)
                emitter.onNext(IssueStatusContract(status, issue.localizedPrice, issue.downloadProgress))
            }
            val listener = object : KCInstallIssueReleaseOperation.ContextListener {
                override fun contextWillStartInstallingIssueRelease(pOperation: KCInstallIssueReleaseOperation, pIssue: KCIssue?, pRelease: KCIssueRelease?, pRequestContext: RequestContext) = emitStatus()
                override fun contextDidFinishInstallingIssueRelease(pOperation: KCInstallIssueReleaseOperation, pIssue: KCIssue?, pRelease: KCIssueRelease?, pRequestContext: RequestContext) = emitStatus()
                override fun contextDidFailToInstallIssueRelease(pOperation: KCInstallIssueReleaseOperation, pIssue: KCIssue?, pRelease: KCIssueRelease?, pRequestContext: RequestContext) = emitStatus()
                override fun contextDidChangeIssueStatus(pIssue: KCIssue) = emitStatus()
            }
            /**
             * The listener is registered before the first reading so no change between the two is
             * missed; its arguments are ignored.
             */
            kcContext.addListener(listener)
            /**
             * Disposing the subscription, as HomeListFragment does when its view goes, unregisters
             * the listener.
             */
            emitter.setCancellable { kcContext.removeListener(listener) }
            emitStatus()
        }.distinctUntilChanged()
}
