/*
 * Lays out a press-review article's date text above its title text; callers set the content, pixel
 * sizes and one shared typeface.
 */
package com.evdarix.mlks.module.review.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle

/** A press-review article's head: its date above its title. */
class ReviewCover(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val dateView = TextView(context)
    private val titleView = TextView(context)

    init {
        orientation = VERTICAL
        addView(dateView)
        addView(titleView)
    }

    fun setCover(fragment: Fragment, article: RealmPressReviewArticle?) {
        // A null article clears both texts.
        dateView.text = article?.date
        titleView.text = article?.title
    }

    fun setTextSize(dateSize: Float, titleSize: Float) {
        // Sizes are taken as raw pixels, so 42f means 42 px whatever the display density.
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSize)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
    }

    fun setFont(typeface: Typeface?) {
        dateView.typeface = typeface
        titleView.typeface = typeface
    }
}
