// Stand-in for the app's billing wrapper (Google Play Billing is not reached here): the store
// answers "not paid", so billing always asks for the premium state to be reset; nothing here marks
// a purchase.
package billing

import android.util.Log

class PurchaseManager private constructor() {
    fun shouldResetPremium(): Boolean = true

    fun resetPremium() {
        Log.i(TAG, "premium reset")
    }

    fun savePremiumState() {
        Log.i(TAG, "premium state saved")
    }

    companion object {
        private const val TAG = "PurchaseManager"
        private val instance = PurchaseManager()

        fun getInstance(): PurchaseManager = instance
    }
}
