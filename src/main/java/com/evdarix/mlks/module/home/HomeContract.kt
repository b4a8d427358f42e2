/*
 * Declares the three roles the Home screen splits into. The presenter receives user requests. The
 * view shows the bottom and drawer menus and marks the selected bottom item. The navigation opens
 * each destination. Almost every navigation call carries fromBottomMenu, so the target screen can
 * be opened differently depending on whether its entry sits in the bottom menu.
 */
package com.evdarix.mlks.module.home

import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

/**
 * Home module contract
 * Defines all links between View, Presenter and Navigation owned by the Home module
 */
interface HomeContract {

    interface View : BaseContract.View {

        fun initBottomMenu(menusToDisplay: List<HomeMenuItemModel>)

        fun initDrawerMenu(drawerMenu: List<HomeMenuItemModel>)

        fun onDisplayFeedAsked(selectedId: String)

        fun onDisplayMenuAsked(menuItemType: KSMenuTypeItem)

        fun onDisplayNewsAsked()

        /**
         * The index is a position in the same list that was passed to initBottomMenu; the
         * presenter only sends positions it found in that list.
         */
        fun selectBottomMenuItem(index: Int)
    }

    interface Navigation : BaseContract.Navigation {

        fun goToAbout(fromBottomMenu: Boolean)

        fun goToArticle(fromBottomMenu: Boolean, articleId: String)

        fun goToArticleWithLoading(fromBottomMenu: Boolean, articleId: String)

        fun goToConsent(fromBottomMenu: Boolean)

        fun goToDebug(fromBottomMenu: Boolean)

        fun goToFeeds(fromBottomMenu: Boolean)

        /**
         * Overload of goToFeeds used when a specific feed id must be preselected.
         */
        fun goToFeeds(fromBottomMenu: Boolean, selectedId: String)

        fun goToKiosk(fromBottomMenu: Boolean)

        fun goToLibrary(fromBottomMenu: Boolean)

        fun goToLogin(fromBottomMenu: Boolean)

        fun goToNews(fromBottomMenu: Boolean)

        fun goToOffers(fromBottomMenu: Boolean)

        fun goToPrivacyPolicy(fromBottomMenu: Boolean)

        fun goToSettings(fromBottomMenu: Boolean)

        fun goToTermsOfUse(fromBottomMenu: Boolean)

        fun goToTutorial(fromBottomMenu: Boolean)

        fun openApp(fromBottomMenu: Boolean, packageName: String)

        fun openUrl(fromBottomMenu: Boolean, url: String)

        /**
         * The title resource id comes from the clicked menu item, so the in-app page can show the
         * menu entry's title.
         */
        fun openUrlInApp(fromBottomMenu: Boolean, titleResId: Int, url: String)

        /**
         * share is the only call without fromBottomMenu; the message is the menu item's extra
         * text.
         */
        fun share(message: String)
    }

    interface Presenter : BaseContract.Presenter {

        fun onDisplayFeedAsked(selectedId: String)

        fun onDisplayHomeAsked()

        fun onDisplayNewsAsked()

        fun onNavigationMenuAsked(menuItemType: KSMenuTypeItem)

        fun onNavigationMenuClicked(menuItemModel: HomeMenuItemModel)
    }

}
