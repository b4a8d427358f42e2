/*
 * Draws an issue cover as a vertical title text over a horizontal progress bar that starts hidden;
 * HomeListFragment drives it through COVER_STATES.
 */
package com.evdarix.mlks.module.kiosk.title.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.evdarix.lib.mlkc.model.KCIssue

/**
 * An issue's cover: its title and date, and a progress bar while it downloads (state 1, with
 * progress) or installs (state 3).
 */
class CoverTitleView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleView = TextView(context)
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    init {
        orientation = VERTICAL
        addView(titleView)
        addView(progressBar)
        progressBar.visibility = View.GONE
    }

    fun setCover(activity: Activity, issue: KCIssue) {
        // A null title or date is skipped, so only the present ones appear, one per line.
        titleView.text = listOfNotNull(issue.title, issue.date).joinToString("\n")
    }

    fun changeState(state: Int) = changeState(state, 0)

    fun changeState(state: Int, progress: Int) {
        // State 1 shows the bar determinate at progress, state 3 shows it indeterminate, and any
        // other state hides it; progress is set even when hidden.
        progressBar.visibility = if (state == 1 || state == 3) View.VISIBLE else View.GONE
        progressBar.isIndeterminate = state == 3
        progressBar.progress = progress
    }
}
