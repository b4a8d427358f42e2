/*
 * Helpers for the account page, screen size and consumables; showConsumableStartUseMessage feeds
 * back into KSActionsUtils.requestIssueContent.
 */
package com.evdarix.mlks.utils

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration

import androidx.appcompat.app.AlertDialog

import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCConsumable
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.utilities.model.KCConsumableUtils
import com.evdarix.mlks.R
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity

object Utils {

    /** Opens the member account pages (memberWebAuthUrl) in WebActivity. */
    fun displayAccountModule(activity: KSRootActivity, fromBottomMenu: Boolean) {
        // A null memberWebAuthUrl still starts WebActivity, which then loads no page.
        activity.startActivity(Intent(activity, WebActivity::class.java)
            .putExtra("URL", activity.appConfiguration.memberWebAuthUrl())
            .putExtra("TITLE", activity.getString(R.string.home_menu_login)))
    }

    /**
     * The size bits are masked out and compared with >=, so large and xlarge screens count and
     * normal and small ones do not.
     */
    fun isLargeScreen(activity: Activity) =
        (activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    /** A paid issue not yet bought can be unlocked with a valid consumable. */
    fun shouldConsumableButtonDisplay(configuration: KSConfiguration, issue: KCIssue) =
        issue.rawStatus == KCIssue.Status.NONE.toInt() && !issue.isFree && KCConsumableUtils.getValidConsumableForIssue().isNotEmpty()

    /** Asks before spending one use of the consumable on the issue, then requests its content. */
    fun showConsumableStartUseMessage(activity: KSRootActivity, issue: KCIssue, consumable: KCConsumable) {
        // The message shows consumable.remaining before the decrement: with 3 left it reads 3, and
        // OK leaves 2. OK marks the issue PURCHASED before requesting content, so
        // requestIssueContent skips the billing check and starts the install; cancel changes
        // nothing.
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.ks_core_consumable_start_use, consumable.remaining, issue.title))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                consumable.remaining--
                issue.rawStatus = KCIssue.Status.PURCHASED.toInt()
                KSActionsUtils.requestIssueContent(activity, issue, RequestContext(5, null, -1, issue.title))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
