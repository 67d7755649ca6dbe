// Stand-in for MoPub (com.mopub.mobileads.MoPubRewardedVideos): no video is ever served; every load fails with NO_FILL and this class grants no reward.
package com.mopub.mobileads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.mopub.common.MoPubReward

object MoPubRewardedVideos {
    private var listener: MoPubRewardedVideoListener? = null

    /**
     * Sets nothing up here, unlike MoPub's.
     */
    fun initializeRewardedVideo(activity: Activity) {
    }

    fun setRewardedVideoListener(listener: MoPubRewardedVideoListener?) {
        this.listener = listener
    }

    fun loadRewardedVideo(adUnitId: String) {
        Handler(Looper.getMainLooper()).post { listener?.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL) }
    }

    // Nothing is ever loaded, so there is nothing to show.
    fun showRewardedVideo(adUnitId: String) {
    }

    // Not part of MoPub and never called by the app or this class: a test calls it to play the part of a
    // watched video, which reports the completion to the listener.
    fun completeRewardedVideo(adUnitId: String, reward: MoPubReward) {
        listener?.onRewardedVideoCompleted(setOf(adUnitId), reward)
    }
}
