/*
 * Seeds two issues and two feed articles, launches HomeActivity and drives it by clicking menu
 * entries by their text. The tests check titles, selection, the fragment in home_content, the
 * texts shown there and the intents started. Work that ends on a background thread is awaited with
 * waitFor, on either the store or log lines that Robolectric captures by tag. Tests that change
 * the configuration do it on the application between two launches, so only the second launch sees
 * it.
 */
package com.evdarix.mlks.module.home

import android.content.Intent
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.TestSupport
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.feed.article.ArticleFragment
import com.evdarix.mlks.module.gdpr.GDPRSettingFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * Runs before each test. i1 is paid and has a price, and i2 is free and already installed. The
     * articles sit in two different feeds, so filtering by feed can be told apart.
     */
    @Before
    fun setUp() = TestSupport.resetStore(
        KCIssue(mid = "i1", objectId = "o1", title = "Issue one", localizedPrice = "2.99 EUR"),
        KCIssue(mid = "i2", objectId = "o2", title = "Issue two", isFree = true, rawStatus = KCIssue.Status.INSTALLED.toInt()),
        KCFeedArticle(mid = "a1", title = "Sport news", feed = KCFeed("f1", "Sport")),
        KCFeedArticle(mid = "a2", title = "Culture news", feed = KCFeed("f2", "Culture"))
    )

    /**
     * Keeps every child, separators included, so indexes match the layout.
     */
    private fun entries(activity: HomeActivity, menu: Int) =
        activity.findViewById<LinearLayout>(menu).let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) } }

    /**
     * Matches a TextView by exact text; first throws if no entry has it.
     */
    private fun tap(activity: HomeActivity, menu: Int, title: String) {
        entries(activity, menu).first { (it as? TextView)?.text == title }.performClick()
        TestSupport.idle()
    }

    private fun content(activity: HomeActivity) = activity.supportFragmentManager.findFragmentById(R.id.home_content)

    /**
     * Nullable because some tests expect that no activity was started; each call consumes the
     * intent it returns.
     */
    private fun nextStarted(activity: HomeActivity): Intent? = shadowOf(activity.application).nextStartedActivity

    @Test
    fun showsBothMenusInIndexOrderWithIconsAndSeparators() {
        val activity = TestSupport.launchHome()
        val bottom = entries(activity, R.id.home_bottom_menu).map { it as TextView }
        assertEquals(listOf("Kiosk", "Library", "News", "Feeds", "Website", "News app", "Offers"), bottom.map { it.text.toString() })
        // Index 1 of compoundDrawablesRelative is the top drawable, so every entry has an icon
        // above its text.
        assertTrue(bottom.all { it.compoundDrawablesRelative[1] != null })
        val drawer = entries(activity, R.id.home_drawer_menu)
        // null stands for a child that is not a TextView, so this list also fixes where the two
        // separators sit.
        assertEquals(listOf("Log in", "Log in with Google", "Restore purchases", "Settings", "Tutorial", null, "About", "Terms of use",
            "Privacy policy", "Privacy settings", null, "Debug", "Delete last issue"), drawer.map { (it as? TextView)?.text?.toString() })
        tap(activity, R.id.home_drawer_menu, "Privacy settings")
        // The drawer entry replaces the content with the consent screen and sets the activity
        // title.
        assertTrue(content(activity) is GDPRSettingFragment)
        assertEquals("Privacy settings", activity.title)
    }

    @Test
    fun opensTheHomeItemSelectedAndListsTheKiosk() {
        val activity = TestSupport.launchHome()
        assertEquals("Kiosk", activity.title)
        assertTrue(entries(activity, R.id.home_bottom_menu)[0].isSelected)
        val shown = TestSupport.texts(activity.findViewById(R.id.home_content))
        // The kiosk shows each issue with its action: the paid one offers its price, and the
        // installed one offers Read.
        assertEquals(listOf("Issue one", "Buy for 2.99 EUR", "Issue two", "Read"), shown)
        tap(activity, R.id.home_bottom_menu, "Library")
        // The library keeps only the installed issue, and the selection moves to the second entry.
        assertEquals(listOf("Issue two", "Read"), TestSupport.texts(activity.findViewById(R.id.home_content)))
        assertTrue(entries(activity, R.id.home_bottom_menu)[1].isSelected)
    }

    @Test
    fun followsTheLaunchIntent() {
        // The value LIBRARY selects that menu entry at launch instead of the default first one.
        val library = TestSupport.launchHome(Intent().putExtra(HomeActivity.EXTRA_MENU_TYPE, "LIBRARY"))
        assertEquals("Library", library.title)
        assertTrue(entries(library, R.id.home_bottom_menu)[1].isSelected)
        assertTrue(!entries(library, R.id.home_bottom_menu)[0].isSelected)

        val feed = TestSupport.launchHome(Intent().putExtra(HomeActivity.EXTRA_FEED_ID, "f2"))
        // Only the article of feed f2 is listed.
        assertEquals(listOf("Culture news"), TestSupport.texts(feed.findViewById(R.id.home_content)))

        val news = TestSupport.launchHome(Intent().putExtra(HomeActivity.EXTRA_NEWS, true))
        // Drains every started intent and keeps the last one; last throws if the launch started
        // nothing.
        val intent = generateSequence { nextStarted(news) }.last()
        assertEquals(KSConfiguration().newsUrl(), intent.getStringExtra("URL"))
    }

    @Test
    fun logsInThroughTheAccountModuleOrGoogle() {
        val member = TestSupport.launchHome()
        tap(member, R.id.home_drawer_menu, "Log in")
        val intent = nextStarted(member)!!
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        // With a web auth URL configured, login opens that URL in WebActivity.
        assertEquals(KSConfiguration().memberWebAuthUrl(), intent.getStringExtra("URL"))

        TestSupport.app.configuration = object : KSConfiguration() {
            // A null URL sends login down the other path.
            override fun memberWebAuthUrl(): String? = null
        }
        val google = TestSupport.launchHome()
        tap(google, R.id.home_drawer_menu, "Log in")
        // That path starts no activity, and its failure shows only in a log written later, so
        // waitFor watches the HomePresenter tag.
        assertNull(nextStarted(google))
        TestSupport.waitFor { ShadowLog.getLogsForTag("HomePresenter").any { it.msg.startsWith("loginWithGoogle: error") } }
    }

    @Test
    fun restoresNothingWhileTheStoreAnswersUnpaid() {
        val activity = TestSupport.launchHome()
        tap(activity, R.id.home_drawer_menu, "Restore purchases")
        // The completion log line is the only sign that the restore has finished.
        TestSupport.waitFor { ShadowLog.getLogsForTag("HomePresenter").any { it.msg == "restorePurchases: completed" } }
        val issue = Utils.getRealmInstance().where(KCIssue::class.java).equalTo("mid", "i1").findFirst()!!
        // Because the store answers unpaid, i1 keeps status NONE, which is ordinal 0.
        assertEquals(KCIssue.Status.NONE.toInt(), issue.rawStatus)
    }

    @Test
    fun debugDeletesTheLastIssue() {
        val activity = TestSupport.launchHome()
        tap(activity, R.id.home_drawer_menu, "Delete last issue")
        // After deleting the last issue only i1 is left; the store is polled until the deletion
        // shows.
        TestSupport.waitFor { Utils.getRealmInstance().where(KCIssue::class.java).findAll().map { it.mid } == listOf("i1") }
    }

    @Test
    fun opensWebPagesInWebActivity() {
        val activity = TestSupport.launchHome()
        tap(activity, R.id.home_drawer_menu, "Terms of use")
        val intent = nextStarted(activity)!!
        // The intent is replayed into a real WebActivity, so the test checks what that activity
        // does with it, not only the extras.
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("Terms of use", web.title)
        // The WebView is taken to be the first child of the content view.
        val webView = web.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(KSConfiguration().termsOfUseURL(), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun opensOutsideLinksWithAnIntent() {
        val activity = TestSupport.launchHome()
        tap(activity, R.id.home_bottom_menu, "Website")
        val intent = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(KSConfiguration().newsUrlBrowser(), intent.dataString)
        // An outside link leaves the first entry selected, because nothing opened inside the app.
        assertTrue(entries(activity, R.id.home_bottom_menu)[0].isSelected)
    }

    @Test
    fun opensAFeedArticleFromTheFeedList() {
        val activity = TestSupport.launchHome()
        tap(activity, R.id.home_bottom_menu, "Feeds")
        // The articles of both feeds are listed. The click below reaches the first row through the
        // list's container, then its first LinearLayout, then that layout's first child.
        assertEquals(listOf("Sport news", "Culture news"), TestSupport.texts(activity.findViewById(R.id.home_content)))
        (activity.findViewById<android.view.ViewGroup>(R.id.home_content).getChildAt(0) as android.view.ViewGroup)
            .let { (it.getChildAt(0) as LinearLayout).getChildAt(0).performClick() }
        TestSupport.idle()
        assertTrue(content(activity) is ArticleFragment)
        // Opening an article gives the activity the title of the article's feed.
        assertEquals("Sport", activity.title)
    }

    @Test
    fun showsAboutInADialog() {
        val activity = TestSupport.launchHome()
        tap(activity, R.id.home_drawer_menu, "About")
        // The texts come from the latest dialog's decor view; the name and the version line must
        // both be among them.
        val shown = TestSupport.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(shown.containsAll(listOf("Example Weekly", "Version 1.0")))
    }
}
