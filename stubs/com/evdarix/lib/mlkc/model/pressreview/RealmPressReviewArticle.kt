// Stand-in for the kiosk library's press-review article (com.evdarix.lib.mlkc): a plain record.
package com.evdarix.lib.mlkc.model.pressreview

data class RealmPressReviewArticle(
    var mid: String = "",
    var issueMid: String? = null,
    var articleMid: String? = null,
    var page: Int? = null,
    var title: String? = null,
    var date: String? = null,
    var content: String? = null,
    var author: String? = null
)
