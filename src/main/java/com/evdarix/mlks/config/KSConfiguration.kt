/*
 * Supplies the kiosk's default settings, read at runtime through KSApplication.configuration
 * (KSRootActivity.appConfiguration), so a subclass assigned there changes behaviour without
 * touching callers. The menu URLs reach WebActivity through HomeActivity, and a null one opens a
 * blank page. The feed methods build the share intent and the HTML pieces placed around a feed
 * article, and frontIssueFontFace loads a font from the app's assets.
 */
package com.evdarix.mlks.config

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.R

import standins.AdsStandIn

/**
 * The kiosk's settings. A kiosk overrides what differs from these defaults; third-party SDK keys
 * are empty, so those SDKs are off.
 */
open class KSConfiguration {

// Menu

    open fun newsUrl(): String? = "https://www.example.com/news"

    open fun newsUrlBrowser(): String? = "https://www.example.com"

    open fun newsApp(): String? = "com.example.news"

    /**
     * HomeUserInteractor treats a null or empty value here as member authentication being off.
     */
    open fun memberWebAuthUrl(): String? = "https://www.example.com/account"

    open fun termsOfUseURL(): String? = "https://www.example.com/terms"

    open fun privacyPolicyUrl(): String? = "https://www.example.com/privacy"

// GDPR

    open fun kioskTitle(ctx: Context): String = ctx.getString(R.string.app_name)

    open fun ojdURL(): String? = null

    open fun pushEnableNotifications() = false

    open fun googleAdsEnabled() = false

    open fun outbrainEnabled() = false

    open fun smartAdServerPageId(ctx: Context): String? = null

    open fun accengageEnabled() = false

    open fun adjustAppToken(): String? = null

    open fun xitiSiteID(ctx: Context): Int = 0

    open fun batchApiKey(): String? = null

    open fun enableAnalytics() = false

    open fun localyticsEnabled() = false

    open fun wonderPushClientId(): String? = null

    open fun isSentryEnabled() = false

// Feed articles

    open fun rssGetSubscribeUrl(): String = "https://www.example.com/subscribe"

    open fun updateIdfa(activity: Activity) = AdsStandIn.updateAdvertisingId()

    open fun navigationTintColorComplement(): Int = Color.WHITE

    open fun rssShareArticle(activity: Activity, article: KCFeedArticle) {
        // A null title or link becomes empty text, so title "A" with no link sends "A" followed by
        // a newline; the subject and the chooser title may be null.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, article.title)
            .putExtra(Intent.EXTRA_TEXT, "${article.title ?: ""}\n${article.link ?: ""}")
        activity.startActivity(Intent.createChooser(intent, article.title))
    }

    open fun rssCustomStyleTemplate(): String = ""

    open fun rssLigatusHead(activity: Activity, article: KCFeedArticle): String = AdsStandIn.ligatusHtml()

    open fun rssLigatusBody(activity: Activity, article: KCFeedArticle): String = AdsStandIn.ligatusHtml()

    /**
     * The title is HTML-escaped; the byline joins feed title, author and date with " - ", skipping
     * nulls and escaping each, so feed "F", no author and date "D" give "F - D".
     */
    open fun rssHtmlHeader(activity: Activity, article: KCFeedArticle): String =
        "<h1 style=\"font-family:'RssTitleFont';\">${TextUtils.htmlEncode(article.title ?: "")}</h1>" +
            "<div style=\"font-family:'RssSourceFont'; font-size: 80%;\">" +
            listOfNotNull(article.feed?.title, article.author, article.date).joinToString(" - ") { TextUtils.htmlEncode(it) } +
            "</div>"

    open fun rssIsUserSubscribed() = false

    /**
     * A null rawUserInfo gives an empty string; any other value is wrapped in one div.
     */
    open fun rssRawUserInfoTemplate(rawUserInfo: String?): String = rawUserInfo?.let { "<div>$it</div>" } ?: ""

// Press review

    open fun frontIssueFontFace(ctx: Context): Typeface = Typeface.createFromAsset(ctx.assets, "fonts/rss_title.ttf")
}
