/*
 * Stores one feed article, free or paid, opens it from HomeActivity and checks the HTML page the
 * fragment loads into its WebView, read through Robolectric's WebView shadow. The paid test calls
 * the page's JavaScript interface directly. The share test picks the last options item. The link
 * test calls the WebViewClient as the WebView would. Started activities are read off the
 * application shadow one at a time.
 */
package com.evdarix.mlks.module.feed.article

import android.content.Intent
import android.view.Window
import android.webkit.WebView

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.R
import com.evdarix.mlks.TestSupport
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.home.HomeActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class ArticleFragmentTest {

    /**
     * Text the page must hold only when the article is not free.
     */
    private val banner = "ARTICLE RÉSERVÉ AUX ABONNÉS"

    private fun open(free: Boolean): Pair<HomeActivity, WebView> {
        // This is the only article in the store, so goToArticle with its mid has nothing else to
        // match.
        TestSupport.resetStore(KCFeedArticle(mid = "a1", feed = KCFeed("f1", "Sport"), title = "Match report", link = "https://example.org/a1",
            abs = "The abstract", content = "<p>The content</p>", rawImageUrl = "https://example.org/a1.jpg", isFree = free))
        val activity = TestSupport.launchHome()
        activity.goToArticle(false, "a1")
        TestSupport.idle()
        // The activity title becomes the feed's title, not the article's.
        assertEquals("Sport", activity.title)
        return activity to activity.findViewById(R.id.screen_article_fragment_webview)
    }

    /**
     * Only the last loadDataWithBaseURL call counts, so earlier pages are not visible here.
     */
    private fun page(webView: WebView) = shadowOf(webView).lastLoadDataWithBaseURL.data

    /**
     * Removes the intent it returns; the next call gives the following one.
     */
    private fun nextStarted(activity: HomeActivity): Intent = shadowOf(activity.application).nextStartedActivity

    @Test
    fun showsAFreeArticleWithoutTheBanner() {
        val (_, webView) = open(free = true)
        val page = page(webView)
        // Each expected piece is also the assertion message, so a failure names the missing one;
        // the font path shows that the page refers to the title font.
        listOf("Match report", "The abstract", "<p>The content</p>", "https://example.org/a1.jpg", "fonts/rss_title.ttf").forEach { assertTrue(it, page.contains(it)) }
        assertFalse(page.contains(banner))
    }

    @Test
    fun showsThePaidBannerThatSubscribesOrConnects() {
        val (activity, webView) = open(free = false)
        assertTrue(page(webView).contains("<p>The content</p>") && page(webView).contains(banner))
        // The object the fragment registered under the JavaScript name app, called here as the
        // page's buttons would call it.
        val app = shadowOf(webView).getJavascriptInterface("app") as ArticleFragment.JSInterface
        app.clickConnection()
        assertEquals(KSConfiguration().memberWebAuthUrl(), nextStarted(activity).getStringExtra("URL"))
        app.clickSubscribe()
        // Subscribing loads the subscribe URL into the same WebView instead of starting an
        // activity.
        assertEquals(KSConfiguration().rssGetSubscribeUrl(), shadowOf(webView).lastLoadedUrl)
        val subscribed = shadowOf(webView).lastLoadDataWithBaseURL
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home))
        // Pressing home loads the article page again as a new call, not the one captured after
        // subscribing, and the page still carries the banner.
        assertNotSame(subscribed, shadowOf(webView).lastLoadDataWithBaseURL)
        assertTrue(page(webView).contains(banner))
    }

    @Test
    fun sharesTheArticle() {
        val (activity, _) = open(free = true)
        val menu = shadowOf(activity).optionsMenu
        // The share item is taken to be the last entry of the options menu.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(menu.size() - 1))
        // The started intent is a chooser whose EXTRA_INTENT holds the ACTION_SEND, with the title
        // and the link on two lines.
        val send = nextStarted(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Match report\nhttps://example.org/a1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun opensLinksInWebActivityAndAdsOutside() {
        val (activity, webView) = open(free = true)
        val client = shadowOf(webView).webViewClient
        client.shouldOverrideUrlLoading(webView, "https://example.org/other")
        val inApp = nextStarted(activity)
        assertEquals(WebActivity::class.java.name, inApp.component!!.className)
        assertEquals("https://example.org/other", inApp.getStringExtra("URL"))
        assertEquals("Sport", inApp.getStringExtra("TITLE"))
        // A link on an ad host leaves the app through ACTION_VIEW instead of going to WebActivity.
        client.shouldOverrideUrlLoading(webView, "https://paid.outbrain.com/x")
        assertEquals(Intent.ACTION_VIEW, nextStarted(activity).action)
    }
}
