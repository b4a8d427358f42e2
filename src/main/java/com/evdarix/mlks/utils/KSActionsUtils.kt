/*
 * Decides what tapping an issue does from its rawStatus and starts it: viewing the installed PDF,
 * a billing check, or a KCInstallIssueReleaseOperation on the kiosk context.
 */
package com.evdarix.mlks.utils

import android.content.Intent
import android.net.Uri

import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.core.KSRootActivity

import standins.BillingStandIn
import java.io.File

object KSActionsUtils {

    /**
     * Opens an installed issue; otherwise buys a paid issue not yet bought, and downloads and
     * installs it once it is free or bought. An issue already on its way is left alone.
     */
    fun requestIssueContent(activity: KSRootActivity, issue: KCIssue, requestContext: RequestContext) {
        when (issue.rawStatus) {
            // contentPath must be set for an installed issue or the !! throws
            // NullPointerException, and without an app that handles application/pdf startActivity
            // throws ActivityNotFoundException.
            KCIssue.Status.INSTALLED.toInt() -> activity.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(File(issue.contentPath!!)), "application/pdf"))
            KCIssue.Status.NONE.toInt(), KCIssue.Status.PURCHASED.toInt() -> {
                // Free NONE issues and PURCHASED issues go straight to install; a paid NONE issue
                // is marked PURCHASED once isPaid confirms it.
                if (!issue.isFree && issue.rawStatus == KCIssue.Status.NONE.toInt()) {
                    if (!BillingStandIn.isPaid(issue.objectId)) {
                        Log.i("KSActionsUtils", "requestIssueContent: ${issue.mid} is not paid")
                        return
                    }
                    issue.rawStatus = KCIssue.Status.PURCHASED.toInt()
                }
                KCInstallIssueReleaseOperation(activity.kcContext, issue, requestContext).start()
            }
        }
    }
}
