// Stand-in for the app's billing wrapper (Google Play Billing is not reached here). The store
// answers "not paid", so billing asks for the premium state to be reset, which clears the stored
// premium flag; only a test's own call to markPurchasedForTest() reports a purchase.
package billing

import android.content.Context
import utils.AppLockUtils
import utils.PremiumUtils

class PurchaseManager private constructor(private val context: Context) {
    private var purchased = false

    fun shouldResetPremium(): Boolean = !purchased

    fun resetPremium() {
        AppLockUtils.prefs(context).edit().remove(PremiumUtils.KEY_PREMIUM).apply()
    }

    fun savePremiumState() {
        AppLockUtils.prefs(context).edit().putBoolean(PremiumUtils.KEY_PREMIUM, purchased).apply()
    }

    /** For tests only: the store reports the purchase as paid. */
    fun markPurchasedForTest() {
        purchased = true
        savePremiumState()
    }

    companion object {
        private lateinit var instance: PurchaseManager

        /** The Application hands its context to billing when it starts. */
        @JvmStatic
        fun init(context: Context) {
            instance = PurchaseManager(context.applicationContext)
        }

        fun getInstance(): PurchaseManager = instance
    }
}
