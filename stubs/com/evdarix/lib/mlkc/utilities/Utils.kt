// Stand-in for the kiosk library's utilities (com.evdarix.lib.mlkc).
package com.evdarix.lib.mlkc.utilities

import io.realm.Realm

object Utils {
    fun getRealmInstance(): Realm = Realm.getDefaultInstance()
}
