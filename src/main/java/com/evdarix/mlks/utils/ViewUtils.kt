/*
 * Tints a progress bar's indeterminate drawable, doing nothing when it has none, and sets a view's
 * visibility, skipping null views and unchanged values.
 */
package com.evdarix.mlks.utils

import android.graphics.PorterDuff
import android.view.View
import android.widget.ProgressBar

object ViewUtils {

    fun setIndterminateProgressColor(progressBar: ProgressBar, color: Int) {
        // SRC_IN keeps the drawable's shape and replaces its colours with color.
        progressBar.indeterminateDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun switchVisibility(view: View?, visibility: Int) {
        if (view != null && view.visibility != visibility) {
            view.visibility = visibility
        }
    }
}
