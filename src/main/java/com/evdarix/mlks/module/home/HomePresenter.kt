/*
 * Drives the Home screen: when the view is created it loads the bottom and drawer menus from the
 * menu interactor, hands them to the view, then opens the home entry. Every later request is
 * resolved against those two lists. An item is looked up by type, and whether it lives in the
 * bottom menu decides fromBottomMenu. It is then dispatched either to a navigation call or to a
 * background task on the user or debug interactor. Background tasks run on the IO scheduler, only
 * log their outcome, and are added to disposables.
 */
package com.evdarix.mlks.module.home

import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BasePresenter
import com.evdarix.mlks.module.home.interactors.HomeDebugInteractor
import com.evdarix.mlks.module.home.interactors.HomeMenuInteractor
import com.evdarix.mlks.module.home.interactors.HomeUserInteractor
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

import io.reactivex.schedulers.Schedulers

/**
 * Home module presenter
 */
class HomePresenter(
    view: HomeContract.View,
    val homeNavigation: HomeContract.Navigation,
    val menuInteractor: HomeMenuInteractor,
    val userInteractor: HomeUserInteractor,
    val debugInteractor: HomeDebugInteractor
) : BasePresenter<HomeContract.View>(view), HomeContract.Presenter {

    /**
     * Both lists are lateinit, so any handler called before initMenus throws
     * UninitializedPropertyAccessException; onViewCreated fills them first.
     */
    lateinit var mBottomMenu: List<HomeMenuItemModel>
    lateinit var mDrawerMenu: List<HomeMenuItemModel>

    /**
     * Each list is pushed to the view right after it is fetched, bottom menu first.
     */
    fun initMenus() {
        mBottomMenu = menuInteractor.getBottomMenu()
        mView.initBottomMenu(mBottomMenu)
        mDrawerMenu = menuInteractor.getDrawerMenu()
        mView.initDrawerMenu(mDrawerMenu)
    }

// Navigation

    fun login() {
        // Google
        if (!userInteractor.isMemberAuthentificationEnabled()) {
            // When member authentication is off, LOGIN falls back to Google sign-in and the login
            // screen is never opened.
            loginWithGoogle()
            return
        }
        // Member
        val menuItemInBottomMenu = mBottomMenu.firstOrNull {
            it.type == KSMenuTypeItem.LOGIN
        }
        // fromBottomMenu is true whenever any bottom item has type LOGIN, even if the request came
        // from the drawer.
        homeNavigation.goToLogin(fromBottomMenu = menuItemInBottomMenu != null)
    }

// Debug

    /**
     * Debug only: delete last issue
     */
    fun deleteLastIssueOfDebug() {
        // Errors are only logged; the view is never told whether the deletion succeeded.
        val disposable = debugInteractor.deleteLastIssueDebug()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { Log.d(TAG, "deleteLastIssueOfDebug: completed") },
                { Log.d(TAG, "deleteLastIssueOfDebug: error: ${it.message}") }
            )
        // Tracked with the presenter's other subscriptions instead of being left unreferenced.
        disposables.add(disposable)
    }

// Google

    fun loginWithGoogle() {
        // Same pattern as the debug task: runs on IO, with success and failure only logged.
        val disposable = userInteractor.loginWithGoogle()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { Log.d(TAG, "loginWithGoogle: completed") },
                { Log.d(TAG, "loginWithGoogle: error: ${it.message}") }
            )
        disposables.add(disposable)
    }

// In App purchases

    fun restorePurchases() {
        // Result is only logged; nothing in the menus or view is refreshed here.
        val disposable = userInteractor.restorePurchases()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { Log.d(TAG, "restorePurchases: completed") },
                { Log.d(TAG, "restorePurchases: error: ${it.message}") }
            )
        disposables.add(disposable)
    }

    /** Contract View -> Presenter **/

    override fun onDisplayFeedAsked(selectedId: String) {
        val menuItemInBottomMenu = mBottomMenu.firstOrNull {
            it.type == KSMenuTypeItem.FEEDS
        }
        // Same rule as login: fromBottomMenu depends only on whether a FEEDS item exists in the
        // bottom menu.
        homeNavigation.goToFeeds(fromBottomMenu = menuItemInBottomMenu != null, selectedId = selectedId)
    }

    override fun onDisplayHomeAsked() {
        // The menu interactor chooses the home entry from both lists, and it is handled exactly
        // like a user click.
        onNavigationMenuClicked(menuInteractor.getHomeItem(mBottomMenu, mDrawerMenu))
    }

    override fun onDisplayNewsAsked() {
        val newsItem = menuInteractor.getNewsItem(mBottomMenu, mDrawerMenu)
        // When neither menu has a news entry, the request falls back to the home entry.
        if (newsItem != null) {
            onNavigationMenuClicked(newsItem)
            return
        }
        onDisplayHomeAsked()
    }

    override fun onNavigationMenuAsked(menuItemType: KSMenuTypeItem) {
        // indexOfFirst returns -1 when no bottom item matches, which sends the lookup to the
        // drawer. Example: FEEDS at bottom index 2 gives position 2 and item mBottomMenu[2]; if it
        // exists only in the drawer, position stays -1.
        val position = mBottomMenu.indexOfFirst {
            it.type == menuItemType
        }

        val item = if (position < 0) {
            mDrawerMenu.firstOrNull {
                it.type == menuItemType
            }
        } else {
            mBottomMenu[position]
        }

        if (item == null) {
            Log.d(TAG, "onNavigationMenuAsked: menu not found for type $menuItemType")
            return
        }

        onNavigationMenuClicked(item)

        // The highlight is applied after navigating, and only for bottom items that report
        // themselves selectable, so drawer items never move the bottom selection.
        if (position >= 0 && item.isSelectable()) {
            mView.selectBottomMenuItem(position)
        }
    }

    override fun onNavigationMenuClicked(menuItemModel: HomeMenuItemModel) {
        // contains uses equals, so an item equal to a bottom entry counts as bottom even when it
        // came from the drawer.
        val fromBottomMenu = mBottomMenu.contains(menuItemModel)
        // Types not listed fall into the empty else branch and do nothing.
        when (menuItemModel.type) {
            // In App
            KSMenuTypeItem.ABOUT -> homeNavigation.goToAbout(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.CONSENT -> homeNavigation.goToConsent(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.DEBUG -> homeNavigation.goToDebug(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.FEEDS -> homeNavigation.goToFeeds(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.KIOSK -> homeNavigation.goToKiosk(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.LIBRARY -> homeNavigation.goToLibrary(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.NEWS -> homeNavigation.goToNews(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.OFFERS -> homeNavigation.goToOffers(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.PRIVACY_POLICY -> homeNavigation.goToPrivacyPolicy(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.SETTINGS -> homeNavigation.goToSettings(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.TERMS_OF_USE -> homeNavigation.goToTermsOfUse(fromBottomMenu = fromBottomMenu)
            KSMenuTypeItem.TUTORIAL -> homeNavigation.goToTutorial(fromBottomMenu = fromBottomMenu)
            // Login
            KSMenuTypeItem.LOGIN -> login()
            KSMenuTypeItem.LOGIN_GOOGLE -> loginWithGoogle()
            KSMenuTypeItem.PURCHASES -> restorePurchases()
            // Debug
            KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> deleteLastIssueOfDebug()
            // Other
            KSMenuTypeItem.APP -> homeNavigation.openApp(fromBottomMenu = fromBottomMenu, packageName = menuItemModel.extra!!)
            KSMenuTypeItem.SHARING -> homeNavigation.share(message = menuItemModel.extra!!)
            KSMenuTypeItem.URL -> homeNavigation.openUrl(fromBottomMenu = fromBottomMenu, url = menuItemModel.extra!!)
            KSMenuTypeItem.URL_IN_APP -> homeNavigation.openUrlInApp(fromBottomMenu = fromBottomMenu, titleResId = menuItemModel.titleResId, url = menuItemModel.extra!!)
            else -> {}
        }
    }

    override fun onViewCreated() {
        super.onViewCreated()
        // The menus must be loaded before onDisplayHomeAsked, which reads both lists.
        initMenus()
        onDisplayHomeAsked()
    }
}
