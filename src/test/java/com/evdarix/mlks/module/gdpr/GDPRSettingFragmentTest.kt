/*
 * Opens the privacy settings from the drawer on an empty store and checks the consent screen: its
 * coloured header, its switches, and what saving or accepting everything writes to the
 * mlkc_preferences file. The last test sets a configuration with ads and crash reporting on and
 * opens the screen again. This shows that the sections follow the configuration in force when the
 * screen is opened.
 */
package com.evdarix.mlks.module.gdpr

import android.content.Context
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.evdarix.mlks.R
import com.evdarix.mlks.TestSupport
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.home.HomeActivity
import com.evdarix.mlks.module.home.HomeListFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GDPRSettingFragmentTest {

    /**
     * first throws NoSuchElementException if the drawer has no entry with exactly that text.
     */
    private fun openConsent(): HomeActivity {
        TestSupport.resetStore()
        val activity = TestSupport.launchHome()
        val drawer = activity.findViewById<LinearLayout>(R.id.home_drawer_menu)
        (0 until drawer.childCount).map { drawer.getChildAt(it) }.first { (it as? TextView)?.text == "Privacy settings" }.performClick()
        TestSupport.idle()
        return activity
    }

    /**
     * Read fresh on each use; it is the file name that PreferencesManager writes, so the
     * assertions see what the screen saved.
     */
    private val preferences get() = TestSupport.app.getSharedPreferences("mlkc_preferences", Context.MODE_PRIVATE)

    private fun assertStored(analytics: Boolean, ads: Boolean, crash: Boolean, activity: HomeActivity) {
        // Reading through preferences.all means a key that was never written gives null and fails
        // against false, so each flag must really have been saved.
        assertEquals(listOf(analytics, ads, crash), listOf("ANALYTICS_ENABLED", "ADS_ENABLED", "CRASH_REPORT_ENABLED").map { preferences.all[it] })
        assertTrue(preferences.getBoolean("DID_SHOW_COOKIES_POLICY", false))
        // Saving stamps a time, so any positive value passes.
        assertTrue(preferences.getLong("LAST_TIME_CHANGED_COOKIES", 0) > 0)
        assertTrue(preferences.getString("LIST_OF_GDPR_SDKS", "")!!.contains("<br>- evdaRix"))
        // After saving, the content is the home list, so the consent screen has closed.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.home_content) is HomeListFragment)
    }

    @Test
    fun savesTheFlippedSwitches() {
        val activity = openConsent()
        val header = activity.findViewById<TextView>(R.id.gdpr_header_description).text as Spanned
        assertTrue(header.toString().startsWith("Example Weekly"))
        // 0xFF1A5276 is above Int.MAX_VALUE, so Kotlin types it as Long; toInt keeps the low 32
        // bits, which match the signed colour int that the span returns.
        assertEquals(0xFF1A5276.toInt(), header.getSpans(0, header.length, ForegroundColorSpan::class.java)[0].foregroundColor)
        val analytics = activity.findViewById<SwitchCompat>(R.id.gdpr_analytics_switch)
        // Turning the switch on changes its label.
        analytics.performClick()
        assertEquals("Authorized", analytics.text)
        activity.findViewById<View>(R.id.save_button).performClick()
        TestSupport.idle()
        // Only the flipped switch is stored as true; the others keep their off state.
        assertStored(analytics = true, ads = false, crash = false, activity = activity)
    }

    @Test
    fun acceptAllEnablesEverything() {
        val activity = openConsent()
        activity.findViewById<View>(R.id.accept_all_button).performClick()
        TestSupport.idle()
        assertStored(analytics = true, ads = true, crash = true, activity = activity)
    }

    @Test
    fun listsTheConfiguredSdksAndHidesEmptySections() {
        val plain = openConsent()
        // With the default configuration the ads and crash sections are hidden.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.gdpr_ads_group).visibility)
        assertEquals(View.GONE, plain.findViewById<View>(R.id.gdpr_crash_group).visibility)
        val analytics = plain.findViewById<TextView>(R.id.gdpr_analytics_description).text.toString()
        // The SDK names are appended after "uses: " as lines that start with "- ".
        assertTrue(analytics.endsWith("uses: \n- evdaRix"))

        // The new configuration affects only later launches. Robolectric gives each test a new
        // application, so the override ends with this test.
        TestSupport.app.configuration = object : KSConfiguration() {
            override fun googleAdsEnabled() = true
            override fun isSentryEnabled() = true
        }
        val ads = openConsent()
        assertEquals(View.VISIBLE, ads.findViewById<View>(R.id.gdpr_ads_group).visibility)
        assertEquals(View.VISIBLE, ads.findViewById<View>(R.id.gdpr_crash_group).visibility)
        val text = ads.findViewById<TextView>(R.id.gdpr_ads_description).text.toString()
        assertTrue(text.endsWith("uses: \n- Google Ads"))
        // The placeholder is replaced, not left in the text.
        assertFalse(text.contains("[other services]"))
    }
}
