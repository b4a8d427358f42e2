/*
 * Serves a temporary folder over local HTTP, seeds the store and launches HomeActivity with an
 * intent that opens press-review article r1, then checks the issue box beside the article. The box
 * shows at most one of loading, error and success. It fetches an issue that is missing from the
 * store from issues/<mid>.json. Its main action reads Buy, Download or Read when the issue is
 * paid, free or installed. Files are written to the folder before the step that requests them, and
 * waitFor covers replies that come back later.
 */
package com.evdarix.mlks.module.review.details

import android.content.Intent
import android.view.View
import android.widget.TextView

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.TestSupport
import com.evdarix.mlks.module.home.HomeActivity
import com.sun.net.httpserver.HttpServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KSReviewArticleDetailsFragmentTest {

    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Only open sets this, so every test must call open before stopServer runs after it.
     */
    private lateinit var server: HttpServer
    /**
     * Linked to issue i1; tests that need an article without an issue copy it with issueMid null.
     */
    private val article = RealmPressReviewArticle(mid = "r1", issueMid = "i1", title = "Review title", date = "12/12/2026",
        content = "Review content", author = "A. Writer")

    /**
     * stop(0) closes the server at once, without waiting for open exchanges.
     */
    @After
    fun stopServer() = server.stop(0)

    private fun open(vararg records: Any, request: Boolean = false): HomeActivity {
        // Started before the launch, so the base URL property already points at this server.
        server = TestSupport.serve(folder.root)
        TestSupport.resetStore(*records)
        return TestSupport.launchHome(Intent().putExtra(KSReviewArticleDetailsFragment.KEY_ARTICLE_ID_OBJECT, "r1")
            .putExtra(KSReviewArticleDetailsFragment.KEY_REQUEST_ARTICLE, request))
    }

    /**
     * Lists the visible issue views in a fixed order; an empty list means the whole box is hidden.
     */
    private fun shown(activity: HomeActivity) = listOf(R.id.issueLoading, R.id.issueError, R.id.issueSuccess).filter {
        activity.findViewById<View>(it).visibility == View.VISIBLE
    }

    /**
     * Writes issues/i1.json, which is served at /issues/i1.json; free goes in as a bare JSON true
     * or false.
     */
    private fun serveIssue(free: Boolean) = File(folder.root, "issues").apply { mkdirs() }.resolve("i1.json")
        .writeText("""{"mid": "i1", "objectId": "o1", "title": "Issue one", "isFree": $free, "localizedPrice": "2.99 EUR"}""")

    private fun mainAction(activity: HomeActivity) = activity.findViewById<TextView>(R.id.buttonMainAction)

    @Test
    fun hidesTheIssueOfAnArticleWithoutOne() {
        val activity = open(article.copy(issueMid = null))
        // Without an issueMid none of the three views shows, while the article's own texts do.
        assertEquals(emptyList<Int>(), shown(activity))
        assertTrue(TestSupport.texts(activity.findViewById(R.id.home_content))
            .containsAll(listOf("12/12/2026", "Review title", "Review content", "A. Writer")))
    }

    @Test
    fun showsTheArticleOfAPageRestoredFromSavedState() {
        open(article.copy(issueMid = null))
        val intent = Intent(TestSupport.app, HomeActivity::class.java).putExtra(KSReviewArticleDetailsFragment.KEY_ARTICLE_ID_OBJECT, "r1")
        // recreate saves the instance state and rebuilds the activity from it.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().recreate().get()
        // The restored page lies under the home destination and the page that the intent opens again.
        repeat(2) {
            activity.onBackPressedDispatcher.onBackPressed()
            TestSupport.idle()
        }
        assertTrue(TestSupport.texts(activity.findViewById(R.id.home_content)).contains("Review content"))
    }

    @Test
    fun fetchesAnIssueThatIsNotStored() {
        serveIssue(free = false)
        val activity = open(article)
        // The store has no i1, so the box fetches it; success shows once the reply has arrived.
        TestSupport.waitFor { shown(activity) == listOf(R.id.issueSuccess) }
        assertEquals("Buy for 2.99 EUR", mainAction(activity).text)
        // The fetched issue is also written to the store.
        assertEquals("Issue one", Utils.getRealmInstance().where(KCIssue::class.java).equalTo("mid", "i1").findFirst()!!.title)
    }

    @Test
    fun showsTheErrorOfAFailedFetchAndRetries() {
        val activity = open(article)
        // Nothing is served yet, so the fetch gets a 404 and the box shows the error.
        TestSupport.waitFor { shown(activity) == listOf(R.id.issueError) }
        serveIssue(free = true)
        // Refresh fetches again and now finds the free issue.
        activity.findViewById<View>(R.id.buttonRefresh).performClick()
        TestSupport.waitFor { shown(activity) == listOf(R.id.issueSuccess) }
        assertEquals("Download", mainAction(activity).text)
    }

    @Test
    fun leavesAPaidIssueRequestedOnOpeningUnpaid() {
        val issue = KCIssue(mid = "i1", objectId = "o1", title = "Issue one", localizedPrice = "2.99 EUR")
        val activity = open(article, issue, KCMember("m1", isMain = true), request = true)
        // With a main member and the request flag set, opening asks for the content at once, and
        // the request is refused because the issue is unpaid.
        assertTrue(ShadowLog.getLogsForTag("KSActionsUtils").any { it.msg == "requestIssueContent: i1 is not paid" })
        assertEquals(KCIssue.Status.NONE.toInt(), issue.rawStatus)
        assertEquals("Buy for 2.99 EUR", mainAction(activity).text)
        // No activity was started, so the issue was not opened.
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun downloadsAndOpensAFreeIssue() {
        File(folder.root, "issues").mkdirs()
        // The content that the install downloads from /issues/i1.pdf.
        File(folder.root, "issues/i1.pdf").writeText("%PDF-1.4 issue one")
        val issue = KCIssue(mid = "i1", objectId = "o1", title = "Issue one", isFree = true)
        val activity = open(article, issue, KCMember("m1", isMain = true))
        mainAction(activity).performClick()
        // peek leaves the intent queued, so the next line still receives it.
        TestSupport.waitFor { shadowOf(activity.application).peekNextStartedActivity() != null }
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The opened file holds exactly the served bytes, so the download wrote them where the
        // intent points.
        assertEquals("%PDF-1.4 issue one", File(opened.data!!.path!!).readText())
        assertEquals(KCIssue.Status.INSTALLED.toInt(), issue.rawStatus)
        // Once the issue is installed, the action reads Read.
        assertEquals("Read", mainAction(activity).text)
    }
}
