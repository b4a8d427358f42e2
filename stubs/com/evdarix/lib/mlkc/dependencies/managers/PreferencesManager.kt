// Stand-in for the kiosk library's preferences manager (com.evdarix.lib.mlkc): SharedPreferences.
package com.evdarix.lib.mlkc.dependencies.managers

import android.content.Context

class PreferencesManager(context: Context) {

    enum class KEY {
        ANALYTICS_ENABLED,
        ADS_ENABLED,
        CRASH_REPORT_ENABLED,
        DID_SHOW_COOKIES_POLICY,
        LAST_TIME_CHANGED_COOKIES,
        LIST_OF_GDPR_SDKS
    }

    val preferences = context.getSharedPreferences("mlkc_preferences", Context.MODE_PRIVATE)

    fun getSync(key: KEY, default: Boolean) = preferences.getBoolean(key.name, default)

    fun save(key: KEY, value: Any) {
        val editor = preferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key.name, value)
            is Long -> editor.putLong(key.name, value)
            else -> editor.putString(key.name, value.toString())
        }
        editor.apply()
    }
}
