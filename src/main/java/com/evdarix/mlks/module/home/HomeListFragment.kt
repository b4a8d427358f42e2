/*
 * Builds one list screen in code from Realm data, chosen by the KIND argument: feed article
 * titles, or issue covers each followed by a status label. Each issue row subscribes to
 * IssueUtils.observeStatus, which rewrites the label and the cover's progress state on every
 * change. Tapping an article asks the host, as HomeContract.Navigation, to open it, and tapping a
 * cover hands the issue to KSActionsUtils.requestIssueContent, so the host must be a
 * KSRootActivity implementing that contract, as HomeActivity does.
 */
package com.evdarix.mlks.module.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.kiosk.title.utils.IssueUtils
import com.evdarix.mlks.module.kiosk.title.views.CoverTitleView
import com.evdarix.mlks.utils.KSActionsUtils

import io.reactivex.disposables.CompositeDisposable

/**
 * The list screens of the home menu: the stored feed articles (of one feed when FEED_ID is
 * given), the kiosk's issues, the library's downloaded issues, or an empty screen.
 */
class HomeListFragment : KSFragment() {

    /**
     * Holds the status subscriptions of the current view only; clear, unlike dispose, leaves the
     * container usable when the view is rebuilt.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext())
        list.orientation = LinearLayout.VERTICAL
        val realm = Utils.getRealmInstance()
        // PLAIN, or any other kind, matches no branch and leaves the list empty.
        when (requireArguments().getString(KIND)) {
            FEEDS -> {
                val feedId = requireArguments().getString(FEED_ID)
                // A null FEED_ID keeps every stored article; otherwise only articles whose feed
                // mid equals it are kept.
                realm.where(KCFeedArticle::class.java).findAll().filter { feedId == null || it.feed?.mid == feedId }.forEach { article ->
                    list.addView(TextView(requireContext()).apply {
                        text = article.title
                        setOnClickListener { (rootActivity as HomeContract.Navigation).goToArticle(false, article.mid) }
                    })
                }
            }
            KIOSK, LIBRARY -> {
                val library = requireArguments().getString(KIND) == LIBRARY
                // KIOSK keeps every stored issue; LIBRARY keeps those whose rawStatus is at least
                // DOWNLOADED.
                realm.where(KCIssue::class.java).findAll().filter { !library || it.rawStatus >= KCIssue.Status.DOWNLOADED.toInt() }.forEach { issue ->
                    val cover = CoverTitleView(requireContext())
                    cover.setCover(rootActivity, issue)
                    val label = TextView(requireContext())
                    list.addView(cover)
                    list.addView(label)
                    // Status 0 puts the price into the purchasable string; statuses 1 to 5 index
                    // STATUS_LABELS and COVER_STATES, so status 2 shows the downloading label and
                    // cover state 1, a bar at downloadProgress.
                    disposables.add(IssueUtils.observeStatus(rootActivity, rootActivity.appConfiguration, issue.objectId).subscribe { status ->
                        label.text = if (status.issueStatus == 0) getString(R.string.ks_core_issue_status_purchasable, status.localizedPrice)
                        else getString(STATUS_LABELS[status.issueStatus])
                        cover.changeState(COVER_STATES[status.issueStatus], status.downloadProgress)
                    })
                    cover.setOnClickListener { KSActionsUtils.requestIssueContent(rootActivity, issue, RequestContext(0, null, -1, issue.title)) }
                }
            }
        }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        const val KIND = "KIND"
        const val FEED_ID = "FEED_ID"
        const val FEEDS = "FEEDS"
        const val KIOSK = "KIOSK"
        const val LIBRARY = "LIBRARY"
        const val PLAIN = "PLAIN"
        private val STATUS_LABELS = intArrayOf(0, R.string.ks_core_issue_status_downloadable, R.string.ks_core_issue_status_downloading,
            R.string.ks_core_issue_status_downloadable, R.string.ks_core_issue_status_installing, R.string.ks_core_issue_status_read)
        /**
         * Maps issueStatus to a CoverTitleView state: 4 (installing) becomes 3, the indeterminate
         * bar, and 3 (downloaded) becomes 2, which hides the bar.
         */
        private val COVER_STATES = intArrayOf(0, 0, 1, 2, 3, 5)

        /**
         * FEED_ID is stored even when null, which the FEEDS branch reads as all feeds.
         */
        fun newInstance(kind: String, feedId: String? = null) = HomeListFragment().apply {
            arguments = Bundle().apply {
                putString(KIND, kind)
                putString(FEED_ID, feedId)
            }
        }
    }
}
