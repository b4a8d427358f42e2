/*
 * Kinds of menu entry; getDefaultIcon and getDefaultTitle handle every kind except SEPARATOR,
 * SHARING and URL_IN_APP.
 */
package com.evdarix.mlks.config.menu

enum class KSMenuTypeItem {
    ABOUT,
    APP,
    DEBUG,
    DEBUG_DELETE_LAST_ISSUE,
    FEEDS,
    KIOSK,
    LIBRARY,
    LOGIN,
    LOGIN_GOOGLE,
    NEWS,
    OFFERS,
    PRIVACY_POLICY,
    PURCHASES,
    SEPARATOR,
    SETTINGS,
    CONSENT,
    SHARING,
    TERMS_OF_USE,
    TUTORIAL,
    URL,
    URL_IN_APP
}
