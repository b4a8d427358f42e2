/*
 * Shows one web page: the TITLE extra titles the activity and the URL extra loads into a WebView
 * built in code; without a URL the view stays blank.
 */
package com.evdarix.mlks

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/** Shows the page of the "URL" extra, titled with the "TITLE" extra. */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("TITLE")
        val webView = WebView(this)
        // A WebViewClient keeps followed links inside this WebView rather than handing them to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        intent.getStringExtra("URL")?.let { webView.loadUrl(it) }
    }
}
