/*
 * Loads Unity ads for placements supplied by a subclass and shows one through Unity while
 * reporting its events to a Google FullScreenContentCallback. loadPlacements starts a load for
 * each placement not yet in loadedPlacements. The first success since reset flips loaded and,
 * after delayMs, hands that placement to onPlacementLoaded. Each failure bumps loadCount, and
 * reaching maxLoads calls listener.onComplete. timeoutRunnable ends the same wait if it runs
 * before anything has loaded. The loaded flag, loadCount and loadedPlacements are shared by these
 * paths, so reset must run before a new round for the first-success hand-off to fire again.
 */
package app.ads

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import analytics.Analytics
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import adcore.AdEvents

/**
 * adType picks which analytics event names load failures and show events use; useTimeout decides
 * whether timeoutRunnable is cancelled on a success or on the last counted failure.
 */
abstract class BaseAdManager(
    private val adType: AdType,
    val useTimeout: Boolean
) {
    private val tag = "BaseAdManager"

    abstract fun getPlacements(): List<String>

    /**
     * Receives onComplete when loading ends; reset clears it under the same lock as
     * loadedPlacements.
     */
    var listener: AdCallback<*, *>? = null
    /**
     * Set only by the show listener when a rewarded ad ends with COMPLETED; loadPlacements clears
     * it at the start of each round.
     */
    var rewardEarned = false
    val timeoutMs = 8000L
    val delayMs = 300L
    val maxLoads = 5
    /**
     * Set by the first successful load or by the timeout, whichever wins the compareAndSet, so
     * only one of them acts.
     */
    val loaded = AtomicBoolean(false)
    /**
     * Counts failed loads only, since successes never add to it; reaching maxLoads (5) ends the
     * round.
     */
    val loadCount = AtomicInteger(0)
    /**
     * Bound to the main looper, so onPlacementLoaded and timeoutRunnable run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    // 超时：视为所有广告位加载结束并通知回调
    val timeoutRunnable = Runnable {
        if (loadCount.get() != maxLoads) {
            if (loaded.compareAndSet(false, true)) {
                // Forcing the count to maxLoads means a later failure pushes it to 6, which the
                // equality check in onPlacementFinished ignores, so onComplete is not called
                // twice.
                loadCount.set(maxLoads)
                listener?.onComplete()
            }
        }
    }
    /**
     * Ids of placements that have loaded, stored as both key and value; every access synchronizes
     * on the map itself.
     */
    val loadedPlacements = HashMap<String, String>()

    /**
     * Call before a new loading round; afterwards the next success again reaches
     * onPlacementLoaded.
     */
    open fun reset() {
        synchronized(loadedPlacements) {
            loadedPlacements.clear()
            listener = null
        }
        loaded.set(false)
        loadCount.set(0)
    }

    fun onPlacementFinished() {
        val count = loadCount.incrementAndGet()
        // Exact equality fires once: five failures give counts 1 to 5 and only the fifth calls
        // onComplete, while a sixth gives 6 and does nothing.
        if (count == maxLoads) {
            if (useTimeout) {
                handler.removeCallbacks(timeoutRunnable)
            }
            listener?.onComplete()
        }
    }

    fun loadPlacements() {
        rewardEarned = false
        val placements = getPlacements()
        for (placementId in placements) {
            // These two ids are skipped and never loaded through this path.
            if ("Rewarded_Android" == placementId || "Interstitial_Android" == placementId) {
                continue
            }
            // The check runs under the map's lock because load callbacks write to the same map.
            synchronized(loadedPlacements) {
                if (!loadedPlacements.contains(placementId)) {
                    loadAd(placementId)
                }
            }
        }
    }

    fun loadAd(adPlacementId: String) {
        UnityAds.load(adPlacementId, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String?) {
                placementId?.let {
                    synchronized(loadedPlacements) {
                        loadedPlacements.put(it, it)
                    }
                    // Only the first success since reset gets past this; later successes are just
                    // recorded in loadedPlacements.
                    if (loaded.compareAndSet(false, true)) {
                        if (useTimeout) {
                            handler.removeCallbacks(timeoutRunnable)
                        }
                        // onPlacementLoaded runs delayMs (300 ms) later on the main thread rather
                        // than inside the SDK callback.
                        handler.postDelayed({
                            onPlacementLoaded(it)
                        }, delayMs)
                    }
                }

            }

            override fun onUnityAdsFailedToLoad(
                placementId: String?,
                error: UnityAds.UnityAdsLoadError?,
                message: String?
            ) {
                Log.d(tag, "onUnityAdsFailedToLoad = $placementId")
                // Each failure counts toward maxLoads before anything is logged; a null placement
                // id still counts but logs no event.
                onPlacementFinished()
                placementId?.let {
                    // InterstitialAd logs the UnityInter event; every other type logs UnityReward.
                    if (adType == AdType.InterstitialAd) {
                        Analytics.logEvent(
                            "UnityInter_FailedToLoad", Bundle().apply {
                                putString("placement_id", placementId)
                            }
                        )
                    } else {
                        Analytics.logEvent(
                            "UnityReward_FailedToLoad", Bundle().apply {
                                putString("placement_id", placementId)
                            }
                        )
                    }
                }
            }

        })
    }

    abstract fun onPlacementLoaded(placementId: String)


    /**
     * 展示全屏广告
     * activity Context activity全屏上下文
     * fullScreenContentCallback FullScreenContentCallback 广告回调
     * @return bool true 准备展示
     */
     fun showAd(
        activity: Activity, bestPlacementId: String,
        fullScreenContentCallback: FullScreenContentCallback
    ): Boolean {
        // Returns true as soon as the show is requested; the outcome arrives only through the
        // callback.
        UnityAds.show(activity, bestPlacementId,UnityAdsShowOptions(),
            UnityShowListener(
                fullScreenContentCallback,
                this
            ))
        return true
    }


    /**
     * Bridges Unity show events onto the Google callback and logs them; it keeps the manager to
     * read adType and set rewardEarned.
     */
    private class UnityShowListener(
        private val callback: FullScreenContentCallback,
        private val manager: BaseAdManager
    ) : IUnityAdsShowListener {

        override fun onUnityAdsShowFailure(
            placementId: String?,
            error: UnityAds.UnityAdsShowError?,
            message: String?
        ) {
            // Unity's error and message are not passed on; the failure is reported under the fixed
            // code -100.
            callback.onAdFailedToShowFullScreenContent(
                AdError(
                    -100,
                    "onUnityAdsShowFailure",
                    "onUnityAdsShowFailure"
                )
            )
            val event =
                if (manager.adType == AdType.RewardedAd) "BRewarded_FailedToShow" else "BInter_FailedToShow"
            placementId?.let {
                Analytics.logEvent(
                    event, Bundle().apply {
                        putString("type", "Unity")
                        putString("placement_id", it)
                    }
                )
            }
        }

        override fun onUnityAdsShowStart(placementId: String?) {
            // Unity's single start event is reported as both an impression and a shown event.
            callback.onAdImpression()
            callback.onAdShowedFullScreenContent()
            val event =
                if (manager.adType == AdType.RewardedAd) "BRewarded_impr" else "BInter_impr"
            placementId?.let {
                Analytics.logEvent(
                    event, Bundle().apply {
                        putString("type", "Unity")
                        putString("placement_id", it)
                    }
                )
            }
        }

        override fun onUnityAdsShowClick(placementId: String?) {
            callback.onAdClicked()
        }

        /**
         * 广告结束
         */
        override fun onUnityAdsShowComplete(
            placementId: String?,
            state: UnityAds.UnityAdsShowCompletionState?
        ) {
            AdEvents.instance.onAdCompleted()
            // rewardEarned is set before the dismissal callback so code reacting to the dismissal
            // can read it; skipped or unfinished views leave it unchanged.
            if (manager.adType == AdType.RewardedAd) {
                state?.let {
                    if (it == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        manager.rewardEarned = true
                    }
                }
            }
            callback.onAdDismissedFullScreenContent()
        }


    }


}
