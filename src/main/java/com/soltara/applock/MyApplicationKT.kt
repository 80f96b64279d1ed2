package com.soltara.applock

import android.app.Application
import billing.PurchaseManager

/**
 * The app's Application. The companion holds the in-memory premium flag that the splash screen
 * sets from the stored state.
 */
class MyApplicationKT : Application() {
    override fun onCreate() {
        super.onCreate()
        PurchaseManager.init(this)
    }

    companion object {
        @JvmStatic
        var isPremium: Boolean = false
    }
}
