/*
 * Keeps a process-wide pool of Google native ads with their load times and hands out one per
 * request. loadAds asks AdLoader for one or more ads, and each delivered ad is appended to
 * nativeAds with a timestamp. takeNativeAd removes a random entry and schedules another load 500
 * ms later when the pool was empty or the taken ad was older than MAX_AGE_MS. Adding and removing
 * entries both lock on nativeAds.
 */
package app.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import analytics.Analytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import adcore.AdConfig
import kotlin.random.Random

class NativeAdCache {
    companion object {
        const val LOAD_COUNT = 1
        /**
         * 120000 ms, or two minutes, measured from when the ad was added to the pool.
         */
        const val MAX_AGE_MS = 2 * 60 * 1000

        @JvmStatic
        fun getInstance(): NativeAdCache {
            return SingletonHolder.INSTANCE
        }

        @JvmStatic
        fun getAd(context: Context): NativeAd? {
            return getInstance().takeNativeAd(context)
        }

        @JvmStatic
        fun hasAds(): Boolean {
            return getInstance().nativeAds.isNotEmpty()
        }

        @JvmStatic
        fun preload(context: Context?) {
            getInstance().loadAds(context)
        }
    }

    /**
     * Holder object that supplies the one shared instance, created the first time getInstance is
     * called.
     */
    private object SingletonHolder {
        val INSTANCE = NativeAdCache()
    }

    /**
     * Each pair holds the ad and the System.currentTimeMillis() value at the moment it arrived.
     */
    private val nativeAds = ArrayList<Pair<NativeAd, Long>>()
    private val random = Random(System.currentTimeMillis())
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Returns null on an empty pool or on any exception; the posted load reuses the given context,
     * and loadAds does nothing when that context is null.
     */
    private fun takeNativeAd(context: Context?): NativeAd? {
        synchronized(nativeAds) {
            try {
                if (nativeAds.isEmpty()) {
                    // The refill is posted rather than run now, so the caller gets null at once
                    // and a later call may find the new ad.
                    handler.postDelayed({
                        loadAds(context, LOAD_COUNT)
                        Analytics.logEvent("load_more_native_ad")
                    }, 500)
                    return null
                }
                // Picks a random entry, not the oldest, and takes it out so no other view gets it.
                val index = random.nextInt(0, nativeAds.size)
                val pair = nativeAds.removeAt(index)
                val now = System.currentTimeMillis()
                // An entry older than MAX_AGE_MS has a replacement requested, but it is still
                // returned this one time.
                if (now - pair.second > MAX_AGE_MS) {
                    handler.postDelayed({
                        loadAds(context, LOAD_COUNT)
                        Analytics.logEvent("load_more_native_ad")
                    }, 500)
                }
                return pair.first
            } catch (ignore: Exception) {
                return null
            }

        }

    }

    /**
     * A null context makes this a no-op; with count above 1 a single request asks for that many
     * ads, otherwise one ad.
     */
    fun loadAds(context: Context?, count: Int = 1) {
        context?.let {
            // Test mode uses a fixed unit id; otherwise the configured string resource is read,
            // and a resource id of 0 falls back to the literal "none" after logging an event.
            val adUnitId = if (AdConfig.isTestMode()) "ca-app-pub-3940256099942544/2247696110"
            else AdConfig.getConfig().nativeAdResId.let { resId ->
                if (resId != 0) {
                    context.getString(AdConfig.getConfig().nativeAdResId)
                } else {
                    Analytics.logEvent("none_unit_native_ads")
                    "none"
                }
            }
            val builder = AdLoader.Builder(context, adUnitId)
                .forNativeAd { ad ->
                    synchronized(nativeAds) {
                        ad?.let {
                            nativeAds.add(Pair(it, System.currentTimeMillis()))
                        }
                    }
                }
                .withAdListener(NativeAdListener())
            val adLoader = builder.build()
            if (count > 1) {
                adLoader.loadAds(AdManagerAdRequest.Builder().build(), count)
            } else {
                adLoader.loadAd(AdManagerAdRequest.Builder().build())
            }
            Analytics.logEvent("load_native_ad")
        }


    }

    /**
     * Failed loads add nothing to the pool, so refills come only from later takeNativeAd calls or
     * preload.
     */
    class NativeAdListener : AdListener() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {

        }
    }
}
