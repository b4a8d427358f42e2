/*
 * Answers user-account questions from the configuration and, in restorePurchases, promotes stored
 * issues with status NONE to PURCHASED in one Realm transaction when BillingStandIn.isPaid reports
 * them paid.
 */
package com.evdarix.mlks.module.home.interactors

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.config.KSConfiguration

import io.reactivex.Completable
import standins.BillingStandIn
import standins.GoogleSignInStandIn

class HomeUserInteractor(private val configuration: KSConfiguration) {

    /**
     * A null or empty memberWebAuthUrl gives false.
     */
    fun isMemberAuthentificationEnabled() = !configuration.memberWebAuthUrl().isNullOrEmpty()

    fun loginWithGoogle(): Completable = GoogleSignInStandIn.signIn()

    /** Marks as purchased each stored issue that the store reports as paid. */
    fun restorePurchases(): Completable = Completable.fromAction {
        val realm = Utils.getRealmInstance()
        realm.executeTransaction {
            // Only NONE issues are checked, so issues already purchased or further along keep
            // their status.
            it.where(KCIssue::class.java).equalTo("rawStatus", KCIssue.Status.NONE.toInt()).findAll()
                .filter { issue -> BillingStandIn.isPaid(issue.objectId) }
                .forEach { issue -> issue.rawStatus = KCIssue.Status.PURCHASED.toInt() }
        }
        realm.close()
    }
}
