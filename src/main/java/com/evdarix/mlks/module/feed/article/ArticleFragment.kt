/*
 * Shows one stored feed article inside a WebView. The fragment looks up the article by its mid,
 * builds an HTML page from the article's fields and from app-configuration snippets, and loads
 * that page with the asset folder as its base URL. Links tapped in the page go through WebClient
 * to openUrl, which opens them outside this WebView. Buttons in the page call back into
 * JSInterface under the name "app". Subscribing swaps the WebView to the subscribe page and clears
 * the menu, and the home item then rebuilds the article. The mid is carried in the arguments and
 * in saved state, so onCreate must resolve article before any other callback reads it.
 */
package com.evdarix.mlks.module.feed.article

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.module.base.KSFragment

import kotlinx.android.synthetic.main.screen_article_fragment.*

class ArticleFragment : KSFragment() {

    // Set in onCreate from the local store. Because of the non-null assertion there, a mid with no
    // stored row throws before any view is built.
    lateinit var article: KCFeedArticle
    private var optionsMenu: Menu? = null
    private var shareMenuItem : MenuItem? = null
    // False while the WebView shows the subscribe page instead of buildHtml output. The home item
    // reads it to choose between restoring the article and the normal up behaviour.
    private var defaultContentShown = true


    // Both overloads return true, so the WebView never navigates by itself and every tapped link
    // is handed off.
    inner class WebClient : WebViewClient() {

        private fun cleanUrl(url: String): String {
            return url.replace("about:/", "").replace("%22", "")
        }

        /**
         * This request-based overload handles newer platforms. Links whose cleaned URL matches the
         * player check below are consumed without opening anything, and every other link goes to
         * openUrl.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = cleanUrl(request.url.toString())
            //prevent video loading
            if (!url.contains("player.vimeo")) {
                openUrl(url)
            }

            return true
        }

        /**
         * The older string-based overload has no player filter, so every link here is opened.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            openUrl(cleanUrl(url))
            return true
        }
    }

    // Drops the share reference and empties the menu. It runs when the subscribe page replaces the
    // article and on destroy, so share stops matching any click until the menu is created again.
    private fun clearMenu() {
        shareMenuItem = null
        optionsMenu?.clear()
        optionsMenu = null
    }

    // Page script calls these methods through the "app" name registered in onViewCreated. They
    // arrive off the main thread, which is why each UI action is wrapped in runOnUiThread.
    inner class JSInterface {

        @JavascriptInterface
        fun clickConnection() {
            rootActivity.runOnUiThread {
                com.evdarix.mlks.utils.Utils.displayAccountModule(rootActivity, false)
            }
        }

        @JavascriptInterface
        fun clickSubscribe() {
            rootActivity.runOnUiThread {
                // Above KITKAT_WATCH, the subscribe page loads inside this WebView and the
                // fragment leaves default mode. On older versions the page goes to an external
                // viewer and the article stays loaded.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    screen_article_fragment_webview.loadUrl(rootActivity.appConfiguration.rssGetSubscribeUrl())
                    defaultContentShown = false
                    clearMenu()
                }
                else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rootActivity.appConfiguration.rssGetSubscribeUrl())))
                }
            }
        }
    }

    // URLs starting with the paid-link prefix, over either scheme, go to whichever app handles
    // ACTION_VIEW. All other URLs open in WebActivity titled with the feed title, or "Article"
    // when the article has no feed.
    private fun openUrl(urlString: String) {
        if(urlString.startsWith("https://paid.outbrain") || urlString.startsWith("http://paid.outbrain")) {
            rootActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlString)))
        } else {
            val intent = Intent(rootActivity, WebActivity::class.java)
            intent.putExtra("URL", urlString)
            intent.putExtra("TITLE", article.feed?.title ?: "Article")
            rootActivity.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootActivity.appConfiguration.updateIdfa(rootActivity)

        setHasOptionsMenu(true)
        // The mid comes from the arguments on first creation and from the saved bundle after
        // recreation, matching what onSaveInstanceState writes.
        article = Utils.getRealmInstance().where(KCFeedArticle::class.java).equalTo(
            "mid", if (savedInstanceState == null) {
                arguments?.getString(ARTICLE_MID)
            } else {
                savedInstanceState.getString(ARTICLE_MID)
            }
        ).findFirst()!!
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        optionsMenu = menu

        // The item is added with an empty title and no explicit id. onOptionsItemSelected
        // recognises it by comparing itemIds with the stored reference, so that reference must be
        // kept until clearMenu.
        shareMenuItem = menu.add("")
        shareMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        context?.let {
            val drawable = ContextCompat.getDrawable(
                it,
                R.drawable.ic_share
            )
            // The tint is applied only when the root activity is available; otherwise the icon is
            // shown untinted.
            mRootActivity?.let { root ->
                drawable?.setColorFilter(
                    root.appConfiguration.navigationTintColorComplement(),
                    PorterDuff.Mode.SRC_IN
                )
            }
            shareMenuItem?.setIcon(drawable)
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_article_fragment, container, false)
    }

    override fun onDestroy() {
        clearMenu()
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // This matches only while shareMenuItem is set. After clearMenu the null reference
            // yields false, and the click falls through to the home check or to super.
            shareMenuItem?.let { item.itemId == it.itemId } ?: false -> {
                rootActivity.appConfiguration.rssShareArticle(rootActivity, article)
                return false
            }
            item.itemId == android.R.id.home -> {
                // On the subscribe page, home restores the article. History is cleared first so
                // that back navigation inside the WebView cannot return to the subscribe page, and
                // true consumes the click. In default mode, home is passed to super.
                if(!defaultContentShown) {
                    //reload the article content
                    defaultContentShown = true
                    screen_article_fragment_webview.clearHistory()
                    screen_article_fragment_webview.loadDataWithBaseURL("file:///android_asset/", buildHtml(), "text/html", "UTF-8", null)
                }
                else {
                    return super.onOptionsItemSelected(item)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Saves the mid so onCreate can reload the same article after recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(
            ARTICLE_MID,
            this.article.mid
        )
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //set toolbar title
        rootActivity.title = article.feed?.title ?: "Article"

        // Third-party cookies for this WebView are enabled only from LOLLIPOP, the level where
        // this per-view setting exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(screen_article_fragment_webview, true)
        }

        screen_article_fragment_webview.webViewClient = WebClient()

        // JavaScript is required for the banner buttons that call app methods and for
        // triggerLigatus.
        screen_article_fragment_webview.settings.javaScriptEnabled = true
        screen_article_fragment_webview.settings.defaultFontSize = 18
        screen_article_fragment_webview.settings.domStorageEnabled = true

        screen_article_fragment_webview.settings.setAppCacheEnabled(true)
        // Cached resources are used whenever present, even stale ones, and the network is
        // contacted only on a cache miss.
        screen_article_fragment_webview.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // The interface is registered before the first load, so page script can reach "app" as
        // soon as it runs.
        screen_article_fragment_webview.addJavascriptInterface(JSInterface(), "app")
        // The asset base URL lets the relative font paths in buildHtml, such as
        // fonts/rss_title.ttf, load from the app's assets.
        screen_article_fragment_webview.loadDataWithBaseURL("file:///android_asset/", buildHtml(), "text/html", "UTF-8", null)
    }

    // Rebuilds the whole page on every call and reads the login flag each time. A reload from home
    // therefore reflects the flag's current value.
    fun buildHtml(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("<html>")
        stringBuilder.append("<head>")
        stringBuilder.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />")
        stringBuilder.append("<style>")

        stringBuilder.append(".mlcontent , .mlcontent  img div { width: 100% !important; height: auto !important; }")

        stringBuilder.append("   @font-face {\n            font-family: 'RssItalicFont';\n            src: url('fonts/rss_italic.ttf');\n        }")


        stringBuilder.append("   @font-face {\n            font-family: 'RssRegularFont';\n            src: url('fonts/rss_regular.ttf');\n        }\n")


        stringBuilder.append("   @font-face {\n            font-family: 'RssSourceFont';\n            src: url('fonts/rss_source.ttf');\n        }\n")

        stringBuilder.append("   @font-face {\n            font-family: 'RssBoldFont';\n            src: url('fonts/rss_bold.ttf');\n        }\n")


        stringBuilder.append("   @font-face {\n            font-family: 'RssTitleFont';\n            src: url('fonts/rss_title.ttf');\n        }\n")


        stringBuilder.append("   @font-face {\n            font-family: 'RssLightFont';\n            src: url('fonts/rss_light.ttf');\n        }\n")

        // The configuration styles land after the font faces and before the three mlcontent rules
        // below. Later rules of equal specificity in this block therefore override them.
        stringBuilder.append(rootActivity.appConfiguration.rssCustomStyleTemplate())
        stringBuilder.append(".mlcontent img { margin-top:20px; }")
        stringBuilder.append(".mlcontent li { margin-top:14px; line-height:150%; }")
        stringBuilder.append(".mlcontent p { line-height:130%; }")

        stringBuilder.append("</style>")

        //Ligatus scripts
        stringBuilder.append(rootActivity.appConfiguration.rssLigatusHead(rootActivity,article))

        stringBuilder.append("</head>")
        stringBuilder.append("<body link=\"#000000\" style=\"margin-left:10px;margin-right:10px\">")

        stringBuilder.append("<div class=\"responsive\">")

        //article header
        stringBuilder.append(rootActivity.appConfiguration.rssHtmlHeader(rootActivity,article))

        //miniature image
        if (article.rawImageUrl != null) {
            // The image URL is HTML-encoded for the attribute, and onerror hides the image if it
            // fails to load.
            stringBuilder.append("<img style=\"margin:0px;margin-top:14px\"src=\"" + TextUtils.htmlEncode(article.rawImageUrl) + "\" onerror=\"this.style.display='none'\">")
            //image legend
            if (article.rawImageLegend != null) {
                stringBuilder.append("<div style=\" font-size: 70%;  \">" + (article.rawImageLegend ?: "") + "</div>")
            }
        }

        // The abstract and content sit inside mlcontent, so the width and spacing rules in the
        // style block apply to them.
        stringBuilder.append("<div class=\"mlcontent\" style=\" font-family:\'RssLightFont\'; \">")

        //abstract
        stringBuilder.append("<div style=\" font-size: 110%; font-family:\'RssTitleFont\'; \">")
        // The abstract and content are inserted as markup without encoding, so their HTML renders
        // as-is.
        stringBuilder.append("<p>" + (article.abs?:"") +"</p>")
        stringBuilder.append("</div>")

        //content
        stringBuilder.append(article.content ?: "")

        stringBuilder.append("</div>")


        //subscription / login banner for paid articles
        val isLogged = PreferenceManager.getDefaultSharedPreferences(rootActivity.applicationContext).getBoolean("RSS_IS_LOGGED", false)
        // The banner appears only for non-free articles while the stored login flag is false. For
        // example, isFree=false with RSS_IS_LOGGED never written (read as false) shows it, and a
        // true flag hides it whatever the subscription result.
        if (!article.isFree && ((!isLogged) || ((!isLogged) && rootActivity.appConfiguration.rssIsUserSubscribed()))) {
            stringBuilder.append("<div style=\"padding: 10px ; padding-top: 20px; padding-bottom: 20px ; margin-left:10px ; margin-right:10px ; margin: auto ; max-width:500px ; margin-top:20px ; margin-bottom:20px ;height:auto ; background:#ffeb00\">")

            stringBuilder.append("<div style=\"font-family:'RssBoldFont'; \"><font font-family:'RssBoldFont'; color=\"#000000\" size=\"4\">ARTICLE RÉSERVÉ AUX ABONNÉS</font></div>" +
                "<div style=\" margin-bottom: 5px ; font-family:'RssRegularFont';\"><font color=\"#000000\">Pour lire la totalité de cet article, abonnez-vous à Example Weekly.</font></div>")
            // The onclick handlers reach JSInterface through the "app" name; subscribe and
            // connection each map to one method.
            stringBuilder.append("<div onclick=\"app.clickSubscribe()\" " +
                " style=\" font-family:\'RssBoldFont\'; font-size: 90%; display: inline-block ; padding: 8px ; padding-top: 12px ; margin-right: 10px ; margin-top:10px;background:#000000\">")
            stringBuilder.append("<font color=\"#FFFFFF\">" + "ABONNEZ-VOUS" + "</font>")
            stringBuilder.append("</div>")
            stringBuilder.append("<div onclick=\"app.clickConnection()\" " +
                " style=\" font-family:\'RssRegularFont\'; font-size: 90%; display: inline-block ; padding: 8px ; padding-top: 12px ;margin-top:10px; background:#000000\">")
            stringBuilder.append("<font  color=\"#FFFFFF\">" + "CONNECTEZ-VOUS" + "</font>")
            stringBuilder.append("</div>")
            stringBuilder.append("</div>")
        }

        //raw_user_info
        stringBuilder.append(rootActivity.appConfiguration.rssRawUserInfoTemplate(article.rawUserInfo))

        // Fixed spacer between the user-info block and the widget zone.
        stringBuilder.append("<div style=\"height:30px ;\"></div>")
        //Ligatus zone / widget content
        stringBuilder.append("<div id=\"ligatus\" style=\"all: inherit;\">")
        // The configuration's body snippet is placed inside the div with id ligatus.
        stringBuilder.append(rootActivity.appConfiguration.rssLigatusBody(rootActivity,article))
        stringBuilder.append("</div>")

        stringBuilder.append("</div>")

        stringBuilder.append("</body>")
        stringBuilder.append("</html>")

        return stringBuilder.toString()
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    // Calls activateLigatus in the loaded page. If the view does not exist yet, it retries once
    // after 1000 ms on a Handler bound to the calling thread's looper. If the view is still
    // missing then, the safe call does nothing.
    fun triggerLigatus() {
        if (screen_article_fragment_webview != null) {
            screen_article_fragment_webview?.loadUrl("javascript:activateLigatus()")
        }
        else {
            //web view not available yet: retry after a delay
            Handler().postDelayed({
                screen_article_fragment_webview?.loadUrl("javascript:activateLigatus()")
            }, 1000)
        }
    }

    companion object {

        private const val ARTICLE_MID = "ARTICLE_MID"

        /**
         * Only the mid is stored; the article itself is read again from the store in onCreate.
         */
        fun newInstance(article: KCFeedArticle): ArticleFragment {
            return newInstance(article.mid)
        }

        /**
         * The id goes into the arguments bundle under ARTICLE_MID, the key onCreate reads on first
         * creation.
         */
        fun newInstance(articleId: String): ArticleFragment {
            val fragment = ArticleFragment()
            val args = Bundle()
            args.putString(ARTICLE_MID,  articleId)
            fragment.arguments = args
            return fragment
        }
    }
}
