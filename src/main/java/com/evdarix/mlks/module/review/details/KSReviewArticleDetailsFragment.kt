/*
 * Shows a press-review article (cover, content, author) next to the state of the issue the article
 * belongs to, and lets the user act on that issue. In onCreate the article id comes from saved
 * state or arguments, the article is copied out of Realm, its issue is looked up, and the fragment
 * registers with the activity's kcContext. On each resume, updateIssueState either hides the issue
 * panels, starts a fetch and shows loading, or binds the issue's status stream to the main button.
 * The get-issue callbacks then set issueState, and updateViews switches between the error, success
 * and loading panels. The main button leads to the account module, a consumable prompt, or a
 * content request tagged with trigger source 5; when an install carrying that source finishes
 * while the fragment is visible, the content is requested again.
 */
package com.evdarix.mlks.module.review.details

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle
import com.evdarix.lib.mlkc.operations.standard.KCGetIssueOperation
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation
import com.evdarix.lib.mlkc.utilities.getIssue
import com.evdarix.lib.mlkc.utilities.model.KCConsumableUtils
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.kiosk.title.utils.IssueUtils
import com.evdarix.mlks.module.kiosk.title.views.CoverTitleView
import com.evdarix.mlks.module.review.views.ReviewCover
import com.evdarix.mlks.utils.KSActionsUtils
import com.evdarix.mlks.utils.Utils
import com.evdarix.mlks.utils.ViewUtils

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

/**
 * Implements both callback interfaces so the kcContext registration made in onCreate can deliver
 * issue-fetch results and release-install events here.
 */
class KSReviewArticleDetailsFragment : KSFragment(), KCGetIssueOperation.Listener, KCInstallIssueReleaseOperation.ContextListener {
    /**
     * Values for issueState, which selects the views shown by updateViews.
     */
    val ISSUE_LOADING = 0
    val ISSUE_ERROR = 1
    val ISSUE_SUCCESS = 2
    /**
     * ISSUE_NONE hides all three panels, for an article that has no issue or when no article is
     * loaded.
     */
    val ISSUE_NONE = 3

    /**
     * The nullable view fields and the lateinit titleCover, textViewDescription and textViewAuthor
     * are assigned by inflateDescription and reassigned whenever the description panel is rebuilt,
     * so they always refer to the panel currently attached.
     */
    var buttonRefresh: TextView? = null
    var buttonMainAction: TextView? = null
    /**
     * Set in onCreateView; onConfigurationChanged swaps its only child.
     */
    lateinit var descriptionContainer: FrameLayout
    lateinit var textViewDescription: TextView
    lateinit var textViewAuthor: TextView
    var viewIssueError: View? = null
    var viewIssueSuccess: View? = null
    var viewIssueLoading: View? = null
    /**
     * bindIssueStatus reads this field, so inflateDescription must have run before issue status is
     * bound.
     */
    lateinit var titleCover: CoverTitleView

    lateinit var reviewCover: ReviewCover
    /**
     * Opened in onCreate and closed in onDestroy. article is a detached copy and stays usable
     * after closing, while issue comes straight from a query on this instance.
     */
    lateinit var realm: Realm

    var isTablet: Boolean = false

    var article: RealmPressReviewArticle? = null
    var issue: KCIssue? = null
    /**
     * Starts as loading, so the loading panel shows until updateIssueState or a callback decides
     * otherwise.
     */
    var issueState: Int = ISSUE_LOADING
    /**
     * Holds the issue-status subscription made in bindIssueStatus; unbindButtonListeners clears
     * it.
     */
    val disposable = CompositeDisposable()

    /**
     * Fetch results for every issue arrive here, so results for other mids are dropped. With
     * issueMid "A", a callback for "B" returns at once. For a match the issue is re-read from
     * Realm.
     */
    override fun onSuccessGetIssue(pMid: String) {
        if (pMid != article?.issueMid) {
            return
        }

        loadIssue()
        // If Realm still has no issue, issueState keeps its previous value, normally loading.
        if (issue != null) {
            issueState = ISSUE_SUCCESS
            bindIssueStatus()
        }
        updateViews()
    }

    override fun onFailureGetIssue(pMid: String) {
        if (pMid != article?.issueMid) {
            return
        }
        issueState = ISSUE_ERROR
        updateViews()
    }

    override fun onStartGetIssue(pMid: String) {

    }

    /**
     * Decides issueState from the current article and issue, then refreshes the panels. Fetching
     * is started only when the issue is missing from Realm.
     */
    fun updateIssueState() {
        loadIssue()
        if (article != null && TextUtils.isEmpty(article?.issueMid)) {
            issueState = ISSUE_NONE
            updateViews()
        } else if (article != null && issue == null && mRootActivity != null) {
            issueState = ISSUE_LOADING
            updateViews()
            if (mRootActivity?.kcContext != null) {
                mRootActivity!!.kcContext.getIssue(article!!.issueMid)
            }

        } else if (article != null && issue != null) {
            issueState = ISSUE_SUCCESS
            bindIssueStatus()
            updateViews()
        } else {
            issueState = ISSUE_NONE
            updateViews()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Realm must be open before loadArticle and loadIssue query it.
        realm = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance()
        article = loadArticle(savedInstanceState)
        loadIssue()
        // Removed again in onDestroy.
        mRootActivity?.kcContext?.addListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back by loadArticle when the fragment is recreated.
        outState.putString(KEY_ARTICLE_ID_OBJECT, article?.mid)
    }

    @SuppressLint("CheckResult", "InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an activity or an article no view is created, and the lateinit view fields stay
        // unset.
        if (mRootActivity == null || article == null) {
            return null
        }
        isTablet = Utils.isLargeScreen(mRootActivity!!)

        // Create layout
        val view = inflater.inflate(R.layout.review_article_fragment, container, false)
        reviewCover = view.findViewById(R.id.reviewCover)
        reviewCover.setCover(this, article)
        reviewCover.setTextSize(view.context.resources.getDimension(R.dimen.review_date_text_size_big), view.context.resources.getDimension(R.dimen.review_title_text_size_big))
        reviewCover.setFont(mRootActivity!!.appConfiguration.frontIssueFontFace(mRootActivity!!))
        descriptionContainer = view.findViewById(R.id.descriptionContainer)
        // The description lives in its own container so that onConfigurationChanged can swap it
        // for a layout that fits the orientation.
        descriptionContainer.addView(inflateDescription(resources.configuration.orientation, descriptionContainer))

        // Init progress bar
        val progressBarLoading: ProgressBar = view.findViewById(R.id.issueProgressLoading)
        ViewUtils.setIndterminateProgressColor(progressBarLoading, ContextCompat.getColor(mRootActivity!!, R.color.theme_primary))

        return view
    }

    /**
     * A non-null bundle means the fragment is being recreated. The automatic action runs only on
     * first creation, so rotating does not request the content again.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            return
        }

        val fragmentArguments = arguments
        if (fragmentArguments != null) {
            if (fragmentArguments.getBoolean(KEY_REQUEST_ARTICLE, false)) {
                // onMainAction acts only when issue is already loaded; otherwise this call does
                // nothing.
                onMainAction()
            }
        }
    }

    fun unbindButtonListeners() {
        disposable.clear()
        buttonMainAction?.setOnClickListener(null)
        buttonRefresh?.setOnClickListener(null)
    }

    /**
     * With no authenticated member and an issue whose raw status equals Status.NONE, the account
     * module opens instead. Otherwise either the consumable start message is shown or the content
     * is requested.
     */
    fun onMainAction() {
        mRootActivity?.let { pActivity ->
            issue?.let { pIssue ->
                // If we are not connected and the issue is not open
                if (KCMember.getMainAuthenticatedMember() == null) {
                    if (pIssue.rawStatus == KCIssue.Status.NONE.toInt()) {
                        Utils.displayAccountModule(pActivity, false)
                        return
                    }
                }

                // If we must show the consumable message to let the user start the issue
                if (Utils.shouldConsumableButtonDisplay(pActivity.appConfiguration, pIssue)) {
                    // Takes the first consumable returned by getValidConsumableForIssue.
                    val validConsumable = KCConsumableUtils.getValidConsumableForIssue()[0]
                    Utils.showConsumableStartUseMessage(pActivity, pIssue, validConsumable)
                } else {
                    // Trigger source 5 is the value that contextDidFinishInstallingIssueRelease
                    // checks. The page falls back to -1 when the article has none.
                    KSActionsUtils.requestIssueContent(pActivity, pIssue, RequestContext(5
                            , article?.articleMid, article?.page ?: -1, article?.title))
                }
            }
        }
    }

    /**
     * Unbinds first so that a rebind after rotation or refresh does not stack subscriptions or
     * click listeners.
     */
    fun bindIssueStatus() {
        unbindButtonListeners()
        val pIssue = issue
        val pActivity = mRootActivity
        if (pActivity != null && pIssue != null && issueState == ISSUE_SUCCESS) {
            titleCover.setCover(pActivity, pIssue)
            mRootActivity?.let { pRootActivity ->
                disposable.add(IssueUtils.observeStatus(pRootActivity, pRootActivity.appConfiguration, pIssue.objectId)
                        .subscribe({ pStatusContract ->
                            // Map the issue status code to the button label and the cover state
                            when (pStatusContract.issueStatus) {
                                // Each status code sets a button label and a cover state. For
                                // example, code 2 shows the downloading label and passes
                                // downloadProgress to cover state 1, and code 3 reuses the
                                // downloadable label of code 1 but with cover state 2.
                                0 -> {
                                    buttonMainAction!!.text = getString(R.string.ks_core_issue_status_purchasable, pStatusContract.localizedPrice)
                                    titleCover.changeState(0)
                                }
                                1 -> {
                                    buttonMainAction!!.setText(R.string.ks_core_issue_status_downloadable)
                                    titleCover.changeState(0)
                                }
                                2 -> {
                                    buttonMainAction!!.setText(R.string.ks_core_issue_status_downloading)
                                    titleCover.changeState(1, pStatusContract.downloadProgress)
                                }
                                3 -> {
                                    buttonMainAction!!.setText(R.string.ks_core_issue_status_downloadable)
                                    titleCover.changeState(2)
                                }
                                4 -> {
                                    buttonMainAction!!.setText(R.string.ks_core_issue_status_installing)
                                    titleCover.changeState(3)
                                }
                                5 -> {
                                    buttonMainAction!!.setText(R.string.ks_core_issue_status_read)
                                    titleCover.changeState(5)
                                }
                            }
                        }, { }))
            }
            buttonMainAction!!.setOnClickListener {
                onMainAction()
            }
        }
    }

    /**
     * Acts only when the error and success panels exist. The final branch handles ISSUE_LOADING
     * and any other value.
     */
    fun updateViews() {
        if (viewIssueError != null && viewIssueSuccess != null) {
            if (issueState == ISSUE_SUCCESS) {
                ViewUtils.switchVisibility(viewIssueError, View.GONE)
                ViewUtils.switchVisibility(viewIssueSuccess, View.VISIBLE)
                ViewUtils.switchVisibility(viewIssueLoading, View.GONE)
            } else if (issueState == ISSUE_ERROR) {
                ViewUtils.switchVisibility(viewIssueError, View.VISIBLE)
                ViewUtils.switchVisibility(viewIssueSuccess, View.GONE)
                ViewUtils.switchVisibility(viewIssueLoading, View.GONE)
            } else if (issueState == ISSUE_NONE) {
                ViewUtils.switchVisibility(viewIssueError, View.GONE)
                ViewUtils.switchVisibility(viewIssueSuccess, View.GONE)
                ViewUtils.switchVisibility(viewIssueLoading, View.GONE)
            } else {
                ViewUtils.switchVisibility(viewIssueLoading, View.VISIBLE)
                ViewUtils.switchVisibility(viewIssueError, View.GONE)
                ViewUtils.switchVisibility(viewIssueSuccess, View.GONE)
            }
        }
    }

    /**
     * The tablet-landscape layout is used only when isTablet is set and the orientation is
     * landscape; every other case uses the default layout.
     */
    fun inflateDescription(pOrientation: Int?, pParent: ViewGroup): View {
        val view: View
        if (pOrientation == Configuration.ORIENTATION_LANDSCAPE && isTablet) {
            view = LayoutInflater.from(mRootActivity).inflate(R.layout.review_article_view_description_tablet_landscape, pParent, false)
        } else {
            view = LayoutInflater.from(mRootActivity).inflate(R.layout.review_article_view_description, pParent, false)
        }

        // Get views
        viewIssueError = view.findViewById(R.id.issueError)
        viewIssueSuccess = view.findViewById(R.id.issueSuccess)
        viewIssueLoading = view.findViewById(R.id.issueLoading)
        titleCover = view.findViewById(R.id.coverTitleView)
        buttonMainAction = view.findViewById(R.id.buttonMainAction)
        textViewDescription = view.findViewById(R.id.textViewDescription)
        textViewAuthor = view.findViewById(R.id.textViewAuthor)
        buttonRefresh = view.findViewById(R.id.buttonRefresh)

        // Bind views
        buttonRefresh!!.setOnClickListener { updateIssueState() }
        val pArticle = article
        // article is non-null here, because onCreateView returns early without one.
        textViewDescription.text = pArticle!!.content
        if (!TextUtils.isEmpty(pArticle.author)) {
            textViewAuthor.text = pArticle.author
        }
        // Applies the current issueState to the newly inflated panels.
        updateViews()


        return view
    }

    /**
     * The saved bundle takes precedence over the arguments. If a saved bundle exists but lacks the
     * key, the default is returned and the arguments are not consulted.
     */
    fun getStringArgument(pSavedInstanceState: Bundle?, pKey: String, pDefault: String?): String? {
        if (pSavedInstanceState != null) {
            return pSavedInstanceState.getString(pKey, pDefault)
        } else if (arguments != null) {
            return arguments!!.getString(pKey, pDefault)
        }
        return pDefault
    }

    /**
     * copyFromRealm detaches the result, so the article survives realm.close() in onDestroy.
     */
    fun loadArticle(pSavedInstanceState: Bundle?): RealmPressReviewArticle? {
        val pMid = getStringArgument(pSavedInstanceState, KEY_ARTICLE_ID_OBJECT, null)
        pMid?.let {
            val pArticle = realm.where(RealmPressReviewArticle::class.java).equalTo("mid", pMid).findFirst()
            return if (pArticle != null) realm.copyFromRealm(pArticle) else null
        }
        return null
    }

    /**
     * When article is null, issue keeps its previous value.
     */
    fun loadIssue() {
        if (article != null)
            issue = realm.where(KCIssue::class.java).equalTo("mid", article?.issueMid).findFirst()
    }


    /**
     * Releases the Realm instance opened in onCreate and unregisters the listener added there.
     */
    override fun onDestroy() {
        realm.close()
        mRootActivity?.kcContext?.removeListener(this)
        super.onDestroy()
    }

    override fun contextWillStartInstallingIssueRelease(pOperation: KCInstallIssueReleaseOperation, pIssue: KCIssue?, pRelease: KCIssueRelease?, pRequestContext: RequestContext) {

    }

    /**
     * Reacts only to installs started with trigger source 5 and only while visible, repeating the
     * content request with the same request context so the article mid, page and title carry
     * through.
     */
    override fun contextDidFinishInstallingIssueRelease(pOperation: KCInstallIssueReleaseOperation, pIssue: KCIssue?, pRelease: KCIssueRelease?, pRequestContext: RequestContext) {
        if (pIssue != null && pRequestContext.triggerSource == 5 && isVisible) {
            KSActionsUtils.requestIssueContent(mRootActivity!!, pIssue, pRequestContext)
        }
    }

    override fun contextDidFailToInstallIssueRelease(pOperation: KCInstallIssueReleaseOperation, pIssue: KCIssue?, pRelease: KCIssueRelease?, pRequestContext: RequestContext) {

    }

    override fun onDestroyView() {
        unbindButtonListeners()
        super.onDestroyView()
    }

    /**
     * Only tablets change layout with orientation, so phones keep their existing panel.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isTablet) {
            descriptionContainer.removeAllViews()
            descriptionContainer.addView(inflateDescription(newConfig.orientation, descriptionContainer))
            descriptionContainer.requestLayout()
            descriptionContainer.invalidate() // Force redraw

            // Refresh info
            bindIssueStatus()
            updateViews()
        }
    }

    /**
     * Re-checks the issue on every resume, so data stored while the fragment was paused is picked
     * up.
     */
    override fun onResume() {
        super.onResume()
        updateIssueState()
    }

    companion object {
        /**
         * Under this key the bundle stores the article's mid, which loadArticle then matches
         * against the "mid" field.
         */
        const val KEY_ARTICLE_ID_OBJECT = "articleMid"
        const val KEY_REQUEST_ARTICLE = "requestArticle"

        /**
         * JvmOverloads gives Java callers a one-argument overload. When pRequestArticle is true,
         * onMainAction runs on the first view restore.
         */
        @JvmOverloads
        fun newInstance(pArticle: RealmPressReviewArticle, pRequestArticle: Boolean = false): KSReviewArticleDetailsFragment {
            val fragment = KSReviewArticleDetailsFragment()
            val bundle = Bundle()
            bundle.putString(KEY_ARTICLE_ID_OBJECT, pArticle.mid)
            bundle.putBoolean(KEY_REQUEST_ARTICLE, pRequestArticle)
            fragment.arguments = bundle
            return fragment
        }
    }


}
