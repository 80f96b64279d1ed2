// Stand-in for the ad library's splash (app-open) ad: nothing is fetched or drawn. A load reports
// loaded after loadMillis; a show logs "shown" and reports the ad dismissed.
package ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class SplashAdManager private constructor(private val listener: Listener) {
    interface Listener {
        fun onAdLoaded(ad: SplashAdManager?)
        fun onAdFailed(ad: SplashAdManager?, error: AdLoadError)
        fun onAdDismissed(ad: SplashAdManager?)
    }

    fun show(activity: Activity) {
        Log.i(TAG, "shown")
        Handler(Looper.getMainLooper()).post { listener.onAdDismissed(this) }
    }

    companion object {
        const val TAG = "SplashAdManager"

        /** How long a load takes here; a test may make it outlast the splash's timeout. */
        @JvmField
        var loadMillis = 1000L

        /** The last argument is an option of the real library that the stand-in ignores. */
        fun load(context: Context, listener: Listener, option: Boolean) {
            val ad = SplashAdManager(listener)
            Handler(Looper.getMainLooper()).postDelayed({ listener.onAdLoaded(ad) }, loadMillis)
        }
    }
}
