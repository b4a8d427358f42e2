// Stand-in for the kiosk library's consumable helpers (com.evdarix.lib.mlkc).
package com.evdarix.lib.mlkc.utilities.model

import com.evdarix.lib.mlkc.model.KCConsumable
import io.realm.Realm

object KCConsumableUtils {
    fun getValidConsumableForIssue(): List<KCConsumable> =
        Realm.getDefaultInstance().where(KCConsumable::class.java).findAll().filter { it.remaining > 0 }
}
