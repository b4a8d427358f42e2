/*
 * Deletes the last KCIssue of an unsorted Realm query inside one write transaction, only once the
 * returned Completable is subscribed.
 */
package com.evdarix.mlks.module.home.interactors

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.utilities.Utils

import io.reactivex.Completable

class HomeDebugInteractor {

    /** Removes the most recently stored issue; errors when none is stored. */
    fun deleteLastIssueDebug(): Completable = Completable.fromAction {
        val realm = Utils.getRealmInstance()
        realm.executeTransaction {
            it.delete(it.where(KCIssue::class.java).findAll().last())
        }
        realm.close()
    }
}
