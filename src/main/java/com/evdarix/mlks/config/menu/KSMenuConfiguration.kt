/*
 * Builds the bottom and drawer menus as lists of KSMenuItem and supplies fallback icon and title
 * resources for each item type. Each list comes from an open init method. Every item then passes
 * through the open modifyItem hook, which a subclass can override to change fields in place. The
 * results are stored once, in mBottomMenu and mDrawerMenu, when the object is constructed. Items
 * with a link or app target take it as extra from the KSConfiguration given to the constructor,
 * and getDefaultIcon and getDefaultTitle map a type to a resource id or throw for types they do
 * not list.
 */
package com.evdarix.mlks.config.menu

import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration

open class KSMenuConfiguration(val configuration: KSConfiguration) {

    /**
     * Both lists are built during base-class construction, so an overriding initBottomMenu,
     * initDrawerMenu or modifyItem runs before the subclass's own property initializers have run.
     * Items returned by the default init methods pass through modifyItem twice: once inside the
     * init method and once here.
     */
    val mBottomMenu = modifyEachMenuItem(initBottomMenu())
    val mDrawerMenu = modifyEachMenuItem(initDrawerMenu())

    /**
     * Only the NEWS, URL and APP items get an extra, each read from configuration when the list is
     * built. URL and APP are marked not selectable, and all other items keep the default true.
     */
    open fun initBottomMenu(): List<KSMenuItem> = modifyEachMenuItem(listOf(
            KSMenuItem(
                    type = KSMenuTypeItem.KIOSK,
                    index = 10
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.LIBRARY,
                    index = 20
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.NEWS,
                    index = 30,
                    extra = configuration.newsUrl()
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.FEEDS,
                    index = 40
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.URL,
                    index = 50,
                    extra = configuration.newsUrlBrowser(),
                    isSelectable = false
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.APP,
                    index = 60,
                    extra = configuration.newsApp(),
                    isSelectable = false
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.OFFERS,
                    index = 70
            )
    ))

    /**
     * LOGIN_GOOGLE, TERMS_OF_USE and PRIVACY_POLICY take their URLs from configuration as extra.
     * The two SEPARATOR entries set iconResId and titleResId to -1, so hasIcon and hasTitle return
     * true for them, while getDefaultIcon and getDefaultTitle would throw for SEPARATOR.
     */
    open fun initDrawerMenu(): List<KSMenuItem> = modifyEachMenuItem(listOf(
            KSMenuItem(
                    type = KSMenuTypeItem.LOGIN,
                    index = 10
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.LOGIN_GOOGLE,
                    index = 20,
                    extra = configuration.memberWebAuthUrl()
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.PURCHASES,
                    index = 30
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.SETTINGS,
                    index = 50
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.TUTORIAL,
                    index = 52
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.SEPARATOR,
                    index = 54,
                    iconResId = -1,
                    titleResId = -1
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.ABOUT,
                    index = 60
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.TERMS_OF_USE,
                    index = 70,
                    extra = configuration.termsOfUseURL()
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.PRIVACY_POLICY,
                    index = 80,
                    extra = configuration.privacyPolicyUrl()
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.CONSENT,
                    index = 90
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.SEPARATOR,
                    index = 999,
                    iconResId = -1,
                    titleResId = -1
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.DEBUG,
                    index = 1000
            ),
            KSMenuItem(
                    type = KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE,
                    index = 1010
            )
    ))

    /**
     * Changes the given items in place through modifyItem and returns the same list instance, so
     * any change has to go through the item's var fields. An empty list is returned unchanged.
     */
    fun modifyEachMenuItem(menu: List<KSMenuItem>): List<KSMenuItem> {
        for (item in menu) {
            modifyItem(item)
        }
        return menu
    }

    // Hook for subclasses to adjust each menu item
    open fun modifyItem(item: KSMenuItem) {}

    /**
     * The lookup covers 18 of the 21 types. SEPARATOR, SHARING and URL_IN_APP reach the else
     * branch, which throws Error, a Throwable that a catch of Exception does not stop. Several
     * types share an icon; for example, APP, FEEDS, NEWS and URL all use
     * ic_tap_and_play_black_24dp.
     */
    open fun getDefaultIcon(menuItem: KSMenuItem): Int {
        return when (menuItem.type) {
            KSMenuTypeItem.ABOUT -> R.drawable.ic_info
            KSMenuTypeItem.APP -> R.drawable.ic_tap_and_play_black_24dp
            KSMenuTypeItem.DEBUG -> R.drawable.ic_debug
            KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> R.drawable.ic_debug
            KSMenuTypeItem.FEEDS -> R.drawable.ic_tap_and_play_black_24dp
            KSMenuTypeItem.KIOSK -> R.drawable.ic_now_widgets
            KSMenuTypeItem.LIBRARY -> R.drawable.ic_file_download
            KSMenuTypeItem.LOGIN -> R.drawable.ic_person
            KSMenuTypeItem.LOGIN_GOOGLE -> R.drawable.ic_account_circle_black_24dp
            KSMenuTypeItem.NEWS -> R.drawable.ic_tap_and_play_black_24dp
            KSMenuTypeItem.OFFERS -> R.drawable.ic_offers_item
            KSMenuTypeItem.PRIVACY_POLICY -> R.drawable.ic_verified_user_black_24dp
            KSMenuTypeItem.PURCHASES -> R.drawable.ic_person
            KSMenuTypeItem.SETTINGS -> R.drawable.ic_settings_black_24dp
            KSMenuTypeItem.CONSENT -> R.drawable.ic_consent
            KSMenuTypeItem.TERMS_OF_USE -> R.drawable.ic_subject_24dp
            KSMenuTypeItem.TUTORIAL -> R.drawable.ic_help_black_24dp
            KSMenuTypeItem.URL -> R.drawable.ic_tap_and_play_black_24dp
            // Other must have custom icon
            else -> throw Error("No default icon for ${menuItem.type}")
        }
    }

    /**
     * Coverage matches getDefaultIcon: the same three types throw, and each other type maps to a
     * distinct string resource.
     */
    open fun getDefaultTitle(menuItem: KSMenuItem): Int {
        return when (menuItem.type) {
            KSMenuTypeItem.ABOUT -> R.string.home_menu_about
            KSMenuTypeItem.APP -> R.string.home_menu_news_app
            KSMenuTypeItem.DEBUG -> R.string.home_menu_debug
            KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> R.string.home_menu_debug_delete_last_issue
            KSMenuTypeItem.FEEDS -> R.string.home_menu_feeds
            KSMenuTypeItem.KIOSK -> R.string.home_menu_kiosk
            KSMenuTypeItem.LIBRARY -> R.string.home_menu_library
            KSMenuTypeItem.LOGIN -> R.string.home_menu_login
            KSMenuTypeItem.LOGIN_GOOGLE -> R.string.home_menu_login_google
            KSMenuTypeItem.NEWS -> R.string.home_menu_news
            KSMenuTypeItem.OFFERS -> R.string.home_menu_offers
            KSMenuTypeItem.PRIVACY_POLICY -> R.string.home_menu_privacy_policy
            KSMenuTypeItem.PURCHASES -> R.string.home_menu_purchases
            KSMenuTypeItem.SETTINGS -> R.string.home_menu_settings
            KSMenuTypeItem.CONSENT -> R.string.home_menu_consent
            KSMenuTypeItem.TERMS_OF_USE -> R.string.home_menu_terms_of_use
            KSMenuTypeItem.TUTORIAL -> R.string.home_menu_tutorial
            KSMenuTypeItem.URL -> R.string.home_menu_url
            // Other must have custom title
            else -> throw Error("No default title for ${menuItem.type}")
        }
    }
}
