/*
 * Runs the home screen: menu taps and launch extras go to HomePresenter, which is given this
 * activity as both its view and its navigation. Destinations replace the fragment in home_content,
 * open WebActivity or another app, or show a dialog. The bottom and drawer lists kept here are
 * what showDestination searches to title the screen and highlight the bottom entry, so they must
 * be set before it runs.
 */
package com.evdarix.mlks.module.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.config.menu.KSMenuConfiguration
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.feed.article.ArticleFragment
import com.evdarix.mlks.module.gdpr.GDPRSettingFragment
import com.evdarix.mlks.module.home.interactors.HomeDebugInteractor
import com.evdarix.mlks.module.home.interactors.HomeMenuInteractor
import com.evdarix.mlks.module.home.interactors.HomeUserInteractor
import com.evdarix.mlks.module.home.models.HomeMenuItemModel
import com.evdarix.mlks.module.review.details.KSReviewArticleDetailsFragment
import com.evdarix.mlks.utils.Utils

/**
 * The home screen: the bottom menu, the drawer and the content area of the destination shown.
 * Its launch intent may carry EXTRA_MENU_TYPE (a KSMenuTypeItem name), EXTRA_FEED_ID, EXTRA_NEWS,
 * or KSReviewArticleDetailsFragment's KEY_ARTICLE_ID_OBJECT (and KEY_REQUEST_ARTICLE).
 */
class HomeActivity : KSRootActivity(), HomeContract.View, HomeContract.Navigation {

    lateinit var presenter: HomePresenter
    private lateinit var drawerLayout: DrawerLayout
    /**
     * Set by initBottomMenu; its order matches the children of home_bottom_menu, which
     * selectBottomMenuItem relies on.
     */
    private var bottomMenu = emptyList<HomeMenuItemModel>()
    private var drawerMenu = emptyList<HomeMenuItemModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        drawerLayout = findViewById(R.id.home_drawer_layout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The presenter gets this activity twice, as view and as navigation, plus interactors
        // built on the current appConfiguration.
        presenter = HomePresenter(this, this, HomeMenuInteractor(KSMenuConfiguration(appConfiguration)),
            HomeUserInteractor(appConfiguration), HomeDebugInteractor())
        presenter.onViewCreated()
        // Extras are handled after onViewCreated, so whatever that call sets up is in place before
        // the first navigation request.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to this running instance goes through the same extras handling as
        // the launch intent.
        handleIntent(intent)
    }

    override fun onDestroy() {
        // Clearing disposes the presenter's running subscriptions so they stop calling back into a
        // destroyed activity.
        presenter.disposables.clear()
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent) {
        // Each extra is checked separately, so one intent can trigger several displays in this
        // order; an unknown menu type name makes valueOf throw IllegalArgumentException.
        intent.getStringExtra(EXTRA_MENU_TYPE)?.let { onDisplayMenuAsked(KSMenuTypeItem.valueOf(it)) }
        intent.getStringExtra(EXTRA_FEED_ID)?.let { onDisplayFeedAsked(it) }
        if (intent.getBooleanExtra(EXTRA_NEWS, false)) onDisplayNewsAsked()
        if (intent.hasExtra(KSReviewArticleDetailsFragment.KEY_ARTICLE_ID_OBJECT)) {
            // The review fragment receives the whole extras bundle as its arguments, including
            // KEY_REQUEST_ARTICLE when present.
            showFragment(KSReviewArticleDetailsFragment().apply { arguments = intent.extras }, null)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The action bar's up button opens the drawer instead of navigating, and returning true
        // consumes the event.
        drawerLayout.openDrawer(GravityCompat.START)
        return true
    }

    private fun menuEntry(item: HomeMenuItemModel, layout: Int, parent: LinearLayout, onClick: () -> Unit) {
        val entry = layoutInflater.inflate(layout, parent, false) as TextView
        entry.setText(item.titleResId)
        // Arguments are start, top, end, bottom: drawer entries get the icon at the start and
        // bottom entries above the text, and 0 means no drawable, so a bottom item gives (0, icon,
        // 0, 0).
        entry.setCompoundDrawablesRelativeWithIntrinsicBounds(if (layout == R.layout.home_drawer_item) item.iconResId else 0,
            if (layout == R.layout.home_bottom_item) item.iconResId else 0, 0, 0)
        entry.setOnClickListener { onClick() }
        parent.addView(entry)
    }

    private fun showFragment(fragment: Fragment, menuTitle: String?) {
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.home_content, fragment)
        // Only a replacement goes on the back stack: the first fragment shown is not added, so
        // back from it leaves the activity rather than showing an empty container.
        if (supportFragmentManager.findFragmentById(R.id.home_content) != null) transaction.addToBackStack(null)
        // After the commit, the title comes from the fragment's getTitle when it gives one, else
        // from menuTitle; if both are null the current title stays.
        transaction.commit()
        ((fragment as? KSFragment)?.getTitle(this) ?: menuTitle)?.let { title = it }
    }

    /** Shows the destination of a menu type and, from the bottom menu, highlights its entry. */
    private fun showDestination(type: KSMenuTypeItem, fromBottomMenu: Boolean, fragment: Fragment) {
        // Bottom entries are searched first, so a type in both menus resolves to the bottom one;
        // first throws NoSuchElementException when neither menu has the type.
        val item = (bottomMenu + drawerMenu).first { it.type == type }
        showFragment(fragment, getString(item.titleResId))
        // When fromBottomMenu is true but the item is only in the drawer, indexOf gives -1 and
        // selectBottomMenuItem(-1) clears every highlight.
        if (fromBottomMenu && item.isSelectable()) selectBottomMenuItem(bottomMenu.indexOf(item))
        drawerLayout.closeDrawers()
    }

    private fun openInApp(url: String?, titleResId: Int) {
        // A null url is passed on as it is, and WebActivity then loads nothing.
        startActivity(Intent(this, WebActivity::class.java).putExtra("URL", url).putExtra("TITLE", getString(titleResId)))
    }

    /** Contract View **/

    override fun initBottomMenu(menusToDisplay: List<HomeMenuItemModel>) {
        bottomMenu = menusToDisplay
        val layout = findViewById<LinearLayout>(R.id.home_bottom_menu)
        // Views are removed first so a repeated call rebuilds rather than appends, keeping child
        // positions equal to list positions.
        layout.removeAllViews()
        menusToDisplay.forEach { item -> menuEntry(item, R.layout.home_bottom_item, layout) { presenter.onNavigationMenuClicked(item) } }
    }

    override fun initDrawerMenu(drawerMenu: List<HomeMenuItemModel>) {
        this.drawerMenu = drawerMenu
        val layout = findViewById<LinearLayout>(R.id.home_drawer_menu)
        layout.removeAllViews()
        drawerMenu.forEach { item ->
            if (item.type == KSMenuTypeItem.SEPARATOR) {
                // Separators are inflated straight into the layout and get no click handler.
                layoutInflater.inflate(R.layout.home_drawer_separator, layout, true)
            } else {
                menuEntry(item, R.layout.home_drawer_item, layout) { presenter.onNavigationMenuClicked(item) }
            }
        }
    }

    override fun onDisplayFeedAsked(selectedId: String) = presenter.onDisplayFeedAsked(selectedId)

    override fun onDisplayMenuAsked(menuItemType: KSMenuTypeItem) = presenter.onNavigationMenuAsked(menuItemType)

    override fun onDisplayNewsAsked() = presenter.onDisplayNewsAsked()

    override fun selectBottomMenuItem(index: Int) {
        val layout = findViewById<LinearLayout>(R.id.home_bottom_menu)
        // Exactly the child at index is selected; an index outside 0 until childCount, such as -1,
        // leaves none selected.
        for (position in 0 until layout.childCount) {
            layout.getChildAt(position).isSelected = position == index
        }
    }

    /** Contract Navigation **/

    override fun goToAbout(fromBottomMenu: Boolean) {
        // Shows the kiosk title and this package's versionName in a dialog whose single OK button
        // just dismisses it.
        AlertDialog.Builder(this)
            .setTitle(appConfiguration.kioskTitle(this))
            .setMessage(getString(R.string.home_about_version, packageManager.getPackageInfo(packageName, 0).versionName))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * No menu title is passed, so the screen title is the article fragment's own or stays as it
     * was; the drawer is not closed here.
     */
    override fun goToArticle(fromBottomMenu: Boolean, articleId: String) = showFragment(ArticleFragment.newInstance(articleId), null)

    override fun goToArticleWithLoading(fromBottomMenu: Boolean, articleId: String) = goToArticle(fromBottomMenu, articleId)

    override fun goToConsent(fromBottomMenu: Boolean) = showDestination(KSMenuTypeItem.CONSENT, fromBottomMenu, GDPRSettingFragment())

    /**
     * Debug, settings and tutorial all show the PLAIN list kind and differ only in the menu item
     * used for the title and highlight.
     */
    override fun goToDebug(fromBottomMenu: Boolean) =
        showDestination(KSMenuTypeItem.DEBUG, fromBottomMenu, HomeListFragment.newInstance(HomeListFragment.PLAIN))

    override fun goToFeeds(fromBottomMenu: Boolean) =
        showDestination(KSMenuTypeItem.FEEDS, fromBottomMenu, HomeListFragment.newInstance(HomeListFragment.FEEDS))

    override fun goToFeeds(fromBottomMenu: Boolean, selectedId: String) =
        showDestination(KSMenuTypeItem.FEEDS, fromBottomMenu, HomeListFragment.newInstance(HomeListFragment.FEEDS, selectedId))

    override fun goToKiosk(fromBottomMenu: Boolean) =
        showDestination(KSMenuTypeItem.KIOSK, fromBottomMenu, HomeListFragment.newInstance(HomeListFragment.KIOSK))

    override fun goToLibrary(fromBottomMenu: Boolean) =
        showDestination(KSMenuTypeItem.LIBRARY, fromBottomMenu, HomeListFragment.newInstance(HomeListFragment.LIBRARY))

    override fun goToLogin(fromBottomMenu: Boolean) = Utils.displayAccountModule(this, fromBottomMenu)

    /**
     * News, offers, privacy and terms pages open in WebActivity under their menu string as title.
     */
    override fun goToNews(fromBottomMenu: Boolean) = openInApp(appConfiguration.newsUrl(), R.string.home_menu_news)

    override fun goToOffers(fromBottomMenu: Boolean) = openInApp(appConfiguration.rssGetSubscribeUrl(), R.string.home_menu_offers)

    override fun goToPrivacyPolicy(fromBottomMenu: Boolean) =
        openInApp(appConfiguration.privacyPolicyUrl(), R.string.home_menu_privacy_policy)

    override fun goToSettings(fromBottomMenu: Boolean) =
        showDestination(KSMenuTypeItem.SETTINGS, fromBottomMenu, HomeListFragment.newInstance(HomeListFragment.PLAIN))

    override fun goToTermsOfUse(fromBottomMenu: Boolean) =
        openInApp(appConfiguration.termsOfUseURL(), R.string.home_menu_terms_of_use)

    override fun goToTutorial(fromBottomMenu: Boolean) =
        showDestination(KSMenuTypeItem.TUTORIAL, fromBottomMenu, HomeListFragment.newInstance(HomeListFragment.PLAIN))

    override fun openApp(fromBottomMenu: Boolean, packageName: String) {
        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launcher activity; that case is only logged.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) Log.d("HomeActivity", "openApp: $packageName is not installed") else startActivity(intent)
    }

    /**
     * startActivity throws ActivityNotFoundException when no installed app handles the URL.
     */
    override fun openUrl(fromBottomMenu: Boolean, url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    override fun openUrlInApp(fromBottomMenu: Boolean, titleResId: Int, url: String) = openInApp(url, titleResId)

    override fun share(message: String) {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message), null))
    }

    companion object {
        /**
         * Extra keys read by handleIntent; EXTRA_MENU_TYPE must hold the name of a KSMenuTypeItem
         * constant.
         */
        const val EXTRA_MENU_TYPE = "MENU_TYPE"
        const val EXTRA_FEED_ID = "FEED_ID"
        const val EXTRA_NEWS = "NEWS"
    }
}
