/*
 * Shows the consent screen: each section's description is a formatted string resource whose
 * placeholder text is swapped for an HTML list of SDK names built by the presenter, then rendered
 * with Html.fromHtml. onViewCreated must run its steps in order: the theme color, app name and
 * preferences manager are loaded and fillOtherApisText is called before any section reads them.
 * Switches start from the stored consent flags, and the ads and crash sections are hidden when the
 * presenter found no SDK for them. Both buttons hand the choice to the presenter to persist and
 * then leave the screen.
 */
package com.evdarix.mlks.module.gdpr

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.Group

import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager.KEY
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.module.base.KSFragment

/**
 * Relies on rootActivity from KSFragment for the app configuration, for the Context passed to the
 * presenter and for navigating back.
 */
class GDPRSettingFragment : KSFragment() {

    /**
     * fillOtherApisText rebuilds this presenter's lists on each call, so they hold each SDK once.
     */
    private val presenter = GdprSettingPresenter()
    private lateinit var preferencesManager: PreferencesManager

    /**
     * Text searched for in each description string and replaced with the matching presenter list;
     * if a string lacks it, that description shows no list.
     */
    private lateinit var otherAPis: String
    /**
     * Hex color inserted into the HTML-formatted resources; like the other lateinit fields it is
     * set in onViewCreated, so a setup method reached earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainColor: String
    private lateinit var appName: String

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.home_menu_consent)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_setting_gdpr, container, false)
    }

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appName = rootActivity.appConfiguration.kioskTitle(requireContext())
        otherAPis = getString(R.string.gdpr_other_apis)
        // Reading a color resource through getString gives its hex text, which the ResourceType
        // lint check flags, hence the suppression on this method.
        mainColor = getString(R.color.theme_main_tint_color)
        // Drop the alpha channel of a "#AARRGGBB" color
        if (mainColor.length > 8) {
            // For example "#FF1A2B3C" (9 characters) becomes "#1A2B3C"; a 7-character "#1A2B3C"
            // fails the length test and is kept as is.
            mainColor = "#" + mainColor.substring(3, 9)
        }
        preferencesManager = (requireContext().applicationContext as KSApplication).dependencies.preferencesManager

        // Must precede the setup calls below, which read the presenter's lists; it runs again on
        // every view creation.
        presenter.fillOtherApisText(rootActivity)

        // The header format takes the color and app name as two alternating pairs.
        requireView().findViewById<TextView>(R.id.gdpr_header_description)
            .text = Html.fromHtml(getString(R.string.gdpr_header, mainColor, appName, mainColor, appName))

        // Listeners go on before the sections set isChecked, so a stored value that changes a
        // switch also updates that switch's label.
        setupSwitchListeners()
        setupAnalyticsSection()
        setupAdsSection()
        setupFunctioningSection()
        setupCrashSection()

        setupButtons()
    }


    private fun setupAnalyticsSection() {
        // replace runs on the formatted text before HTML parsing, so each "<br>- " entry becomes
        // its own line.
        requireView().findViewById<TextView>(R.id.gdpr_analytics_description)
            .text =
            Html.fromHtml(getString(R.string.gdpr_analytics_description, mainColor, appName, mainColor, appName, mainColor, appName)
                .replace(otherAPis, presenter.analyticsAPI))

        // A missing preference counts as no consent, so the switch starts off.
        requireView().findViewById<SwitchCompat>(R.id.gdpr_analytics_switch)
            .isChecked = preferencesManager.getSync(KEY.ANALYTICS_ENABLED, false)
    }

    private fun setupAdsSection() {
        // With no ads SDK configured, the whole group of views is hidden instead of showing an
        // empty list.
        if (presenter.adsAPI.isEmpty()) {
            requireView().findViewById<Group>(R.id.gdpr_ads_group).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.gdpr_ads_description)
                .text = Html.fromHtml(getString(R.string.gdpr_ads_description, mainColor, appName, mainColor, appName, mainColor, appName, mainColor, appName).replace(otherAPis, presenter.adsAPI))

            requireView().findViewById<SwitchCompat>(R.id.gdpr_ads_switch)
                .isChecked = preferencesManager.getSync(KEY.ADS_ENABLED, false)
        }
    }

    private fun setupCrashSection() {
        if (presenter.crashReportsAPI.isEmpty()) {
            requireView().findViewById<Group>(R.id.gdpr_crash_group).visibility = View.GONE
        } else {
            // Set explicitly because this group is shown only when a crash reporter is configured.
            requireView().findViewById<Group>(R.id.gdpr_crash_group).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.gdpr_crash_description)
                .text = Html.fromHtml(
                getString(R.string.gdpr_crash_description, mainColor, appName)
                    .replace(otherAPis, presenter.crashReportsAPI)
            )

            requireView().findViewById<SwitchCompat>(R.id.gdpr_crash_switch)
                .isChecked = preferencesManager.getSync(KEY.CRASH_REPORT_ENABLED, false)
        }
    }

    /**
     * Only lists the entries; the functioning switch's state is not passed to saveGDPRSetting by
     * either button.
     */
    private fun setupFunctioningSection() {
        requireView().findViewById<TextView>(R.id.gdpr_functioning_description)
            .text = Html.fromHtml(getString(R.string.gdpr_functioning_description, mainColor, appName).replace(otherAPis, presenter.functioningAPI))
    }

    private fun setupButtons() {
        requireView().findViewById<TextView>(R.id.accept_all_button)
            .setOnClickListener {
                // Uses the presenter's default arguments, so analytics, ads and crash reports are
                // all stored as enabled whatever the switches show.
                presenter.saveGDPRSetting(rootActivity, preferencesManager)
                rootActivity.onBackPressed()
            }
        requireView().findViewById<TextView>(R.id.save_button)
            .setOnClickListener {
                // Reads the switch states at click time, so toggles made since the view was
                // created are included.
                presenter.saveGDPRSetting(rootActivity,
                    preferencesManager,
                    requireView().findViewById<SwitchCompat>(R.id.gdpr_analytics_switch).isChecked,
                    requireView().findViewById<SwitchCompat>(R.id.gdpr_ads_switch).isChecked,
                    requireView().findViewById<SwitchCompat>(R.id.gdpr_crash_switch).isChecked)
                rootActivity.onBackPressed()
            }
    }

    private fun setupSwitchListeners() {
        // One listener shared by all four switches; it relabels whichever button fired.
        val onSwitchChecked = CompoundButton.OnCheckedChangeListener{ button, isChecked ->
            button.text = getString(if (isChecked) R.string.gdpr_authorized_text else R.string.gdpr_rejected_text)
        }

        requireView().findViewById<SwitchCompat>(R.id.gdpr_crash_switch).setOnCheckedChangeListener(onSwitchChecked)
        requireView().findViewById<SwitchCompat>(R.id.gdpr_analytics_switch).setOnCheckedChangeListener(onSwitchChecked)
        requireView().findViewById<SwitchCompat>(R.id.gdpr_ads_switch).setOnCheckedChangeListener(onSwitchChecked)
        requireView().findViewById<SwitchCompat>(R.id.gdpr_functioning_switch).setOnCheckedChangeListener(onSwitchChecked)
    }
}
