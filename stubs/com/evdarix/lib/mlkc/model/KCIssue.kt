// Stand-in for the kiosk library's issue models (com.evdarix.lib.mlkc): plain records for the
// in-memory Realm.
package com.evdarix.lib.mlkc.model

import io.realm.Realm

data class KCIssue(
    var mid: String = "",
    var objectId: String = "",
    var title: String? = null,
    var date: String? = null,
    var isFree: Boolean = false,
    var localizedPrice: String? = null,
    var rawStatus: Int = Status.NONE.toInt(),
    var downloadProgress: Int = 0,
    var contentPath: String? = null
) {
    enum class Status {
        NONE, PURCHASED, DOWNLOADING, DOWNLOADED, INSTALLING, INSTALLED;

        fun toInt() = ordinal
    }
}

/** What an install downloads: the issue's content at url, written to path. */
data class KCIssueRelease(var issueMid: String = "", var url: String = "", var path: String = "")

/** A credit that unlocks one issue while remaining is above zero. */
data class KCConsumable(var mid: String = "", var remaining: Int = 0)

data class KCMember(var mid: String = "", var name: String? = null, var isMain: Boolean = false) {
    companion object {
        fun getMainAuthenticatedMember(): KCMember? =
            Realm.getDefaultInstance().where(KCMember::class.java).equalTo("isMain", true).findFirst()
    }
}
