// Stand-ins for outside services that are not rebuilt here: Google sign-in, in-app billing and
// the ad and tracking SDKs (Ligatus, advertising id).
package standins

import io.reactivex.Completable

/** Google sign-in: always refuses. */
object GoogleSignInStandIn {
    fun signIn(): Completable = Completable.error(IllegalStateException("Google sign-in is not available"))
}

/** In-app billing: answers unpaid for every product a test's own call has not marked as paid. */
object BillingStandIn {
    val paidProducts = mutableSetOf<String>()

    fun isPaid(productId: String) = productId in paidProducts
}

/** Ad and tracking calls: they add nothing. */
object AdsStandIn {
    fun updateAdvertisingId() {}

    fun ligatusHtml() = ""
}
