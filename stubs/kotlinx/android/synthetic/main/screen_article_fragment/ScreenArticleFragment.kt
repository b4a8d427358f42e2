// Stand-in for the kotlin-android-extensions synthetic view property of screen_article_fragment.
package kotlinx.android.synthetic.main.screen_article_fragment

import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.evdarix.mlks.R

// No declared type: Class.cast gives the platform type WebView!, so both `.` and `?.` calls compile.
val Fragment.screen_article_fragment_webview
    get() = WebView::class.java.cast(view?.findViewById(R.id.screen_article_fragment_webview))
