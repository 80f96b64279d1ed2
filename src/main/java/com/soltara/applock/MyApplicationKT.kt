package com.soltara.applock

import android.app.Application

/**
 * The app's Application. The companion holds the in-memory premium flag that the splash screen
 * sets from the stored state.
 */
class MyApplicationKT : Application() {
    companion object {
        @JvmStatic
        var isPremium: Boolean = false
    }
}
