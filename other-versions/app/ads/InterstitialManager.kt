/*
 * Runs interstitial ads from Google Ad Manager and Unity Ads through one shared instance, reached
 * by the companion's static functions. Preloading posts an Ad Manager load to the main thread and
 * requests each Unity placement not yet held. Loaded Unity ids wait in loadedPlacements until a
 * show takes one. A show first checks the time since lastShownTime against a configured interval,
 * then tries a tiered Unity placement, then the Ad Manager ad, then the generic Unity placement.
 * Each path either calls the listener's onAdClosed directly or leaves that call to a show
 * callback, and completed shows stamp lastShownTime, which gates the next call.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import java.util.concurrent.atomic.AtomicLong
import analytics.Analytics
import config.AdConfig
import logging.Log2

/**
 * The private constructor means SharedHolder.shared is the only instance, so all static calls
 * share one cooldown clock and one ad cache.
 */
class InterstitialManager private constructor() {

    companion object Statics {
        /**
         * Sent as the "from" parameter of every interstitial click event from both networks, so
         * callers set it before showing.
         */
        var sourceTag = "unknown"
        /**
         * A value of 0 is accepted and makes the interval check pass at once, while now restarts
         * the full wait; for example, with a 30000 ms interval and a value 10000 ms in the past,
         * shows in the next 20 s are skipped.
         */
        @JvmStatic
        fun setLastShown(lastShownTime: Long) {
            // Times in the future or negative fall back to now
            if (lastShownTime <= System.currentTimeMillis() && lastShownTime >= 0L) {
                requireInstance().lastShownTime.set(lastShownTime)
            } else {
                requireInstance().lastShownTime.set(System.currentTimeMillis())
            }
        }

        /**
         * Passes uncheckCooldown = true, so uncheckedInterval rather than interstitialInterval
         * decides whether the show is skipped.
         */
        @JvmStatic
        fun showInterstitialStatic(context: Activity?, listener: AdListener? = null, force: Boolean = false): Boolean {
            return requireInstance().showInterstitialAd(context, listener, force, true)
        }

        @JvmStatic
        fun preloadInterstitial(context: Context?) {
            requireInstance().loadAfterDelay(context)
        }

        @JvmStatic
        fun tryShowInterstitial(context: Activity?, listener: AdListener? = null, force: Boolean = false) : Boolean {
            return requireInstance().showInterstitialAd(context, listener, force)
        }

        /**
         * Stamping now makes the next normal show wait a full interval, as if an ad had just
         * closed.
         */
        @JvmStatic
        fun resetCooldown() {
            requireInstance().lastShownTime.set(System.currentTimeMillis())
        }

        /**
         * SharedHolder is a Kotlin object, so the instance is created once, when it is first
         * touched.
         */
        @JvmStatic
        fun requireInstance(): InterstitialManager {
            return SharedHolder.shared
        }

        /**
         * Order matters: takeLoadedUnityId scans High, Med, Low and takes the first loaded one,
         * while the last entry is held back for the final fallback in showInterstitialAd.
         */
        private val placementIds = listOf(
            "HigheCPM_Interstitial_Unity_High",
            "HigheCPM_Interstitial_Unity_Med",
            "HigheCPM_Interstitial_Unity_Low",
            "Interstitial_Android")
    }

    /**
     * Holds at most one loaded Ad Manager ad; it is cleared after dismissal or a failed show so
     * that a fresh load replaces it.
     */
    private var interstitialAd: AdManagerInterstitialAd? = null
    /**
     * Epoch milliseconds of the last completed show; starting at 0 lets the first show pass the
     * interval check.
     */
    private val lastShownTime = AtomicLong(0L)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A placement id mapped to itself; only the presence of the key matters, and every access
     * locks on the map itself.
     */
    private val loadedPlacements = HashMap<String, String>()

    object SharedHolder {
        val shared = InterstitialManager()
    }

    /**
     * The Ad Manager load runs 100 ms later on the main looper, while the Unity loads start at
     * once on the calling thread.
     */
    private fun loadAfterDelay(context: Context?) {
        mainHandler.postDelayed({
            loadAdmobAd(context)
        }, 100)

        loadUnityPlacements()
    }

    /**
     * A failed load is ignored and interstitialAd stays null, so the next show attempt starts a
     * new load instead.
     */
    private fun loadAdmobAd(context: Context?) {
        if (context == null) {
            return
        }

        val adUnitId = if (AdConfig.isTestMode()) {
            "ca-app-pub-3940256099942544/1033173712"
        } else {
            // AdConfig.current() must be set; the !! throws otherwise, as in every interval check
            // below.
            val config = AdConfig.current()!!.interstitialUnitRes
            if (config != 0) {
                context.getString(config)
            } else {
                // A resource id of 0 means no unit is configured, which is logged before the
                // literal id is used.
                Analytics.logSimpleEvent("none_unit_full_ads")
                "none-admob-id"
            }
        }

        AdManagerInterstitialAd.load(context, adUnitId, AdManagerAdRequest.Builder().build(), object : AdManagerInterstitialAdLoadCallback() {
            override fun onAdLoaded(newInterstitialAd: AdManagerInterstitialAd) {
                interstitialAd = newInterstitialAd
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
            }
        })
    }

    /**
     * Placements already loaded are skipped, but a load still pending is not recorded, so a later
     * call requests it again.
     */
    private fun loadUnityPlacements() {
        for (placementId in placementIds) {
            synchronized(loadedPlacements) {
                if (!loadedPlacements.containsKey(placementId)) {
                    loadUnityAd(placementId)
                }
            }
        }
    }

    private fun loadUnityAd(placementIdString: String) {
        Log2.debug("tttt", "going to load unity ad with id = $placementIdString")

        UnityAds.load(placementIdString, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(adId: String?) {
                Log2.debug("tttt", "onUnityAdsAdLoaded = $adId")
                // A null id from the callback is dropped, so that load never becomes showable.
                adId?.let {
                    synchronized(loadedPlacements) {
                        loadedPlacements[it] = it
                    }
                }
            }
            override fun onUnityAdsFailedToLoad(adId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                Log2.debug("tttt", "onUnityAdsFailedToLoad = $adId")
            }
        })
    }

    /**
     * Removing the id as it is returned means each loaded placement is shown at most once per
     * load.
     */
    private fun takeLoadedUnityId(): String? {

        // The generic placement is kept back as the last fallback
        for (placementId in placementIds) {
            if (placementId != "Interstitial_Android") {
                synchronized(loadedPlacements) {
                    if (loadedPlacements.containsKey(placementId)) {
                        return loadedPlacements.remove(placementId)
                    }
                }
            }
        }

        return null
    }

    private fun isCooldownPassed(): Boolean {
        return System.currentTimeMillis() - lastShownTime.get() >= (AdConfig.current()!!.extraCooldown + AdConfig.current()!!.interstitialInterval)
    }

    private fun isMinDelayPassed(): Boolean {
        return System.currentTimeMillis() - lastShownTime.get() >= AdConfig.current()!!.interstitialInterval
    }

    /**
     * Returns true both when an ad is shown and when the show is skipped, so true means "handled";
     * for example, with an interval of 60000 ms and the last show 20 s ago, the listener is closed
     * and nothing is shown.
     */
    fun showInterstitialAd(
        context: Activity?,
        listener: AdListener? = null,
        force: Boolean = false,
        uncheckCooldown: Boolean = false,
    ): Boolean {
        var adShown = false
        if ((System.currentTimeMillis() - lastShownTime.get() < AdConfig.current()!!.interstitialInterval) && !uncheckCooldown) {
            listener?.onAdClosed()
            return true
        }

        if ((System.currentTimeMillis() - lastShownTime.get() < AdConfig.current()!!.uncheckedInterval) && uncheckCooldown) {
            listener?.onAdClosed()
            return true
        }

        // Unity tiers come first; the Ad Manager ad is tried only if no tier could be shown.
        adShown = showUnityNext(context, listener, force)
        Log2.debug("tttt", "showUnityAd $adShown")

        if (!adShown) {
            adShown = showAdmobAd(context, listener, force)
            Log2.debug("tttt", "showAdmobAd $adShown")
        }

        if (!adShown) {
            // The lock stays held while the generic placement is shown, so no load callback can
            // add to the map in between.
            synchronized(loadedPlacements) {
                if (loadedPlacements.containsKey("Interstitial_Android")) {
                    adShown = showUnityAd(context, loadedPlacements.remove("Interstitial_Android"), listener, force)
                    Log2.debug("tttt", "showUnityAd with last chance $adShown")
                }
            }
        }

        // No network showed anything, so the listener is closed here to let the caller go on.
        if (!adShown) {
            listener?.onAdClosed()
        }

        return adShown
    }

    private fun showAdmobAd(
        context: Activity?,
        listener: AdListener? = null,
        force: Boolean = false,
    ): Boolean {
        // With force or no activity, nothing is shown but true is returned after closing the
        // listener, which stops the fallback chain.
        if (!force && context != null) {
            if (interstitialAd == null) {
                // Returning false after starting a load lets showInterstitialAd fall through to
                // the generic Unity placement.
                loadAdmobAd(context)
                return false
            }

            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Only dismissal restarts the cooldown; a failed show below leaves
                    // lastShownTime unchanged.
                    lastShownTime.set(System.currentTimeMillis())
                    interstitialAd = null
                    listener?.onAdClosed()
                    loadAdmobAd(context)  // Preload the next interstitial
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    listener?.onAdClosed()
                    loadAdmobAd(context)  // Preload the next interstitial in case of failure
                }

                override fun onAdClicked() {
                    Analytics.logEvent("ad_clicked_interstitial", Bundle().apply {
                        putString("from", sourceTag)
                    })
                }
            }

            interstitialAd?.show(context)
            return true
        }

        listener?.onAdClosed()
        return true
    }

    private fun showUnityNext(
        context: Activity?,
        listener: AdListener? = null,
        force: Boolean = false,
    ) : Boolean {
        // With force or no activity nothing is shown, so no loaded placement is taken.
        return showUnityAd(context, if (force || context == null) null else takeLoadedUnityId(), listener, force)
    }

    private fun showUnityAd(
        context: Activity?,
        placementId: String?,
        listener: AdListener?,
        force: Boolean
    ): Boolean {
        // The same force or missing-activity rule as for Ad Manager: the listener is closed and
        // true ends the chain.
        if (force || context == null) {
            listener?.onAdClosed()
            return true
        }

        if (placementId != null) {
            Analytics.logEvent("showing_unity_inter_ad", Bundle().apply {
                putString("placement_id", placementId)
            })

            UnityAds.show(
                context,
                placementId,
                UnityAdsShowOptions(),
                object : IUnityAdsShowListener {

                    override fun onUnityAdsShowStart(adId: String?) {
                        adId?.let {
                            Analytics.logEvent("unity_inter_ad_impr", Bundle().apply {
                                putString("placement_id", adId)
                            })

                            // A fixed value per tier is passed to logAdRevenue; the generic
                            // placement and any other id use the else value.
                            val value = when(it) {
                                "HigheCPM_Interstitial_Unity_Low" -> { 0.002 }
                                "HigheCPM_Interstitial_Unity_Med" -> {           0.0100 }
                                "HigheCPM_Interstitial_Unity_High" -> {          0.0200 }
                                else -> { 0.0008 }
                            }

                            Analytics.logAdRevenue(
                                "Unity",
                                "Interstitial",
                                it,
                                value
                            )
                        }
                    }

                    override fun onUnityAdsShowClick(adId: String?) {
                        Analytics.logEvent("ad_clicked_interstitial", Bundle().apply {
                            putString("from", sourceTag)
                        })
                    }

                    override fun onUnityAdsShowComplete(
                        adId: String?,
                        state: UnityAds.UnityAdsShowCompletionState?
                    ) {
                        // Any completion state counts as a show, and reloading replaces the
                        // placement that takeLoadedUnityId removed.
                        lastShownTime.set(System.currentTimeMillis())
                        listener?.onAdClosed()
                        loadUnityPlacements()
                    }

                    override fun onUnityAdsShowFailure(
                        adId: String?,
                        error: UnityAds.UnityAdsShowError?,
                        message: String?
                    ) {
                        // A failure closes the listener without stamping lastShownTime, so the
                        // cooldown is not restarted.
                        listener?.onAdClosed()
                        loadUnityPlacements()
                    }
                })
            return true
        } else {
            // With no loaded placement, false lets the caller try the next network while loads are
            // requested again.
            loadUnityPlacements()
            return false
        }
    }
}
