// Stand-in for the kiosk library's feed models (com.evdarix.lib.mlkc): plain records for the
// in-memory Realm.
package com.evdarix.lib.mlkc.model.feed

data class KCFeed(var mid: String = "", var title: String? = null)

data class KCFeedArticle(
    var mid: String = "",
    var feed: KCFeed? = null,
    var title: String? = null,
    var link: String? = null,
    var author: String? = null,
    var date: String? = null,
    var abs: String? = null,
    var content: String? = null,
    var rawImageUrl: String? = null,
    var rawImageLegend: String? = null,
    var rawUserInfo: String? = null,
    var isFree: Boolean = true
)
