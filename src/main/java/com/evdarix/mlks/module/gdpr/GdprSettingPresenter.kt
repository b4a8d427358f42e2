/*
 * Builds, from the app configuration, HTML fragments listing the SDKs that fall under each consent
 * category, and persists the user's consent choices. fillOtherApisText fills the four category
 * strings and their concatenation allSDKS; saveGDPRSetting stores three flags, marks the cookie
 * policy as shown with a timestamp and saves allSDKS, so it should be called after the lists were
 * filled. The fragment reads the category strings both to build its text and to decide which
 * sections to show.
 */
package com.evdarix.mlks.module.gdpr

import android.content.Context

import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager.KEY
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity

import java.util.Date

class GdprSettingPresenter {

    /**
     * Each list is a run of "<br>- Name" entries meant for insertion into HTML text; an empty
     * string means no SDK in that category.
     */
    var functioningAPI = ""
    var analyticsAPI = ""
    var adsAPI = ""
    var crashReportsAPI = ""
    var allSDKS = ""

    fun fillOtherApisText(rootActivity: KSRootActivity) {
        val configuration: KSConfiguration = rootActivity.appConfiguration
        // The fragment calls this again each time its view is recreated, so the lists start empty.
        functioningAPI = ""
        analyticsAPI = ""
        adsAPI = ""
        crashReportsAPI = ""

        // The authentication cookie and Mediametrie entries are added unconditionally, so
        // functioningAPI is never empty after this call.
        functioningAPI += "<br>- ${rootActivity.getString(R.string.gdpr_authentication_cookie)}"

        if (!configuration.ojdURL().isNullOrEmpty()) functioningAPI += "<br>- ACPM"

        if (configuration.pushEnableNotifications()) {
            functioningAPI += "<br>- Firebase messaging"
            functioningAPI += "<br>- Push evdaRix"
        }
        functioningAPI += "<br>- ${rootActivity.getString(R.string.gdpr_mediametrie)}"

        // The ads and crash lists can stay empty, which makes the fragment hide those sections.
        if (configuration.googleAdsEnabled()) adsAPI += "<br>- Google Ads"

        if (configuration.outbrainEnabled()) adsAPI += "<br>- Outbrain"

        if (!configuration.smartAdServerPageId(rootActivity).isNullOrBlank()) adsAPI += "<br>- Smart "

        if (configuration.accengageEnabled()) analyticsAPI += "<br>- Accengage"

        if (!configuration.adjustAppToken().isNullOrBlank()) analyticsAPI += "<br>- Adjust"

        // A site ID of zero or below is treated as not configured.
        if (configuration.xitiSiteID(rootActivity) > 0) analyticsAPI += "<br>- ATInternet"

        if (!configuration.batchApiKey().isNullOrBlank()) analyticsAPI += "<br>- Batch"

        if (configuration.enableAnalytics()) analyticsAPI += "<br>- Firebase analytics"
        // Always appended, so analyticsAPI is never empty after this call either.
        analyticsAPI += "<br>- evdaRix"

        if (configuration.localyticsEnabled()) analyticsAPI += "<br>- Localytics"

        if (!configuration.wonderPushClientId().isNullOrBlank()) analyticsAPI += "<br>- WonderPush"

        if (configuration.isSentryEnabled()) crashReportsAPI += "<br>- evdaRix"

        // Order is functioning, analytics, ads, crash; with push enabled and nothing else
        // optional, this is four functioning entries followed by the single analytics entry.
        allSDKS = functioningAPI + analyticsAPI + adsAPI + crashReportsAPI
    }

    /**
     * The defaults of true let the accept-all button call this with no flags.
     */
    fun saveGDPRSetting(context: Context,
                        preferencesManager: PreferencesManager,
                        analyticsEnabled: Boolean = true,
                        adsEnabled: Boolean = true,
                        crashReportEnabled: Boolean = true) {

        // Save ads setting
        preferencesManager.save(KEY.ADS_ENABLED, adsEnabled)
        Log.i("GDPR :: ${context.getString(R.string.gdpr_ads_title)}",
            context.getString(if (adsEnabled) R.string.gdpr_authorized_text else  R.string.gdpr_rejected_text))

        // Save analytics setting
        preferencesManager.save(KEY.ANALYTICS_ENABLED, analyticsEnabled)
        Log.i("GDPR :: ${context.getString(R.string.gdpr_analytics_title)}",
            context.getString(if (analyticsEnabled) R.string.gdpr_authorized_text else  R.string.gdpr_rejected_text))

        // Save crash setting
        preferencesManager.save(KEY.CRASH_REPORT_ENABLED, crashReportEnabled)
        Log.i("GDPR :: ${context.getString(R.string.gdpr_crash_title)}",
            context.getString(if (crashReportEnabled) R.string.gdpr_authorized_text else  R.string.gdpr_rejected_text))

        // Save cookies policy state
        preferencesManager.apply {
            save(KEY.DID_SHOW_COOKIES_POLICY, true)
            // Stored as milliseconds since the epoch.
            save(KEY.LAST_TIME_CHANGED_COOKIES, Date().time)
            // Saves whatever allSDKS holds now, so the list matches the configuration only if
            // fillOtherApisText ran on this presenter first.
            save(KEY.LIST_OF_GDPR_SDKS, allSDKS)
        }
    }

}
