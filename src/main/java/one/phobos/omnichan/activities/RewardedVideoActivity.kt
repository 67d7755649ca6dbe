/*
 * Offers a rewarded video ad that, once watched to the end, puts the app into ad-free mode for
 * AdAlarm.duration. If "is_ad_free" is already true, onCreate only shows the success state.
 * Otherwise it initialises AppLovin and MoPub, registers a listener and starts loading, and a
 * successful load plays the video straight away. Listener callbacks update the RewardedVideoUi
 * views: a failure explains the error and reveals the load button, and completion calls
 * enableAdFree and then shows success. Every lifecycle callback forwards to the matching MoPub
 * method.
 */
package one.phobos.omnichan.activities

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import com.applovin.sdk.AppLovinSdk
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubRewardedVideoListener
import com.mopub.mobileads.MoPubRewardedVideos
import one.phobos.omnichan.AdAlarm
import org.jetbrains.anko.setContentView

class RewardedVideoActivity : ThemedActivity() {
    /**
     * Stays null when the activity opens already ad-free, because no ad flow is started in that
     * case.
     */
    private var rewardListener: MoPubRewardedVideoListener? = null

    /**
     * Built when the activity is constructed. Its views exist only after setContentView runs in
     * onCreate.
     */
    private val adViews = RewardedVideoUi()
    private val adUnitId = "YOUR_MOPUB_AD_UNIT_ID"

    fun getAdViews() = adViews

    /**
     * The action-bar Up arrow is routed through onBackPressed, so MoPub is also told about the
     * back press.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adViews.setContentView(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_ad_free", false)) {
            showAdFreeSuccess()
        } else {
            AppLovinSdk.initializeSdk(this)
            MoPubRewardedVideos.initializeRewardedVideo(this)
            MoPub.onCreate(this)
            rewardListener = object : MoPubRewardedVideoListener {
                override fun onRewardedVideoLoadSuccess(adUnitId: String) {
                    // Loading and playing are one step: the video is shown as soon as it loads.
                    MoPubRewardedVideos.showRewardedVideo(adUnitId)
                }

                override fun onRewardedVideoLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
                    var errorMessage = "Error: "

                    // For example, NETWORK_TIMEOUT produces "Error: Network error, please check
                    // your connection and try again." Unlisted codes fall through to the generic
                    // message.
                    when (errorCode) {
                        MoPubErrorCode.NO_CONNECTION, MoPubErrorCode.NETWORK_TIMEOUT -> errorMessage += "Network error, please check your connection and try again."

                        MoPubErrorCode.NO_FILL, MoPubErrorCode.NETWORK_NO_FILL -> errorMessage += "Ad failed to load. Please try again later."

                        else -> errorMessage += "Something went wrong, please try again later"
                    }

                    getAdViews().textMessage.text = "Ad failed to load"
                    getAdViews().errorDetail.text = errorMessage

                    getAdViews().loadAdButton.visibility = View.VISIBLE
                }

                override fun onRewardedVideoStarted(adUnitId: String) {
                    getAdViews().textMessage.text = ""
                    getAdViews().errorDetail.text = ""

                    getAdViews().loadAdButton.visibility = View.VISIBLE
                }

                // Checking the flag keeps the success text on screen when the reward has already
                // been granted before the video closes.
                override fun onRewardedVideoClosed(adUnitId: String) {

                    if (!PreferenceManager.getDefaultSharedPreferences(this@RewardedVideoActivity).getBoolean("is_ad_free", false)) {
                        getAdViews().textMessage.text = "You need to complete the video to disable ads."
                        getAdViews().errorDetail.text = ""
                    }
                }

                override fun onRewardedVideoClicked(adUnitId: String) {
                }

                // This is the only place where ad-free mode is granted.
                override fun onRewardedVideoCompleted(adUnitIds: Set<String>, reward: MoPubReward) {
                    enableAdFree()
                    getAdViews().loadAdButton.visibility = View.GONE
                    showAdFreeSuccess()
                }

                override fun onRewardedVideoPlaybackError(adUnitId: String, errorCode: MoPubErrorCode) {
                }
            }

            MoPubRewardedVideos.setRewardedVideoListener(rewardListener)
            MoPubRewardedVideos.loadRewardedVideo(adUnitId)
        }
    }

    /**
     * A successful reload triggers onRewardedVideoLoadSuccess, which shows the video immediately.
     */
    fun reloadRewardedVideo() {
        MoPubRewardedVideos.loadRewardedVideo(adUnitId)
    }

    private fun enableAdFree() {
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes. That makes
        // it match the ELAPSED_REALTIME alarm below.
        val bootTime = SystemClock.elapsedRealtime()
        val clockTime = System.currentTimeMillis()

        PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
            putBoolean("is_ad_free", true)
            putLong("time_from_boot", bootTime)
            // Stores the wall-clock expiry rather than the start time. For example, a clock of
            // 1,000,000 ms with a duration of 7,200,000 ms stores 8,200,000.
            putLong("clock_time", clockTime + AdAlarm.duration)
            apply()
        }

        // The alarm time is the boot-relative start plus the same duration. An ELAPSED_REALTIME
        // alarm does not wake the device, so it is delivered at the next wake-up if the device is
        // asleep.
        val alarmTime = bootTime + AdAlarm.duration
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.ELAPSED_REALTIME, alarmTime,
                PendingIntent.getBroadcast(this, 0, Intent(this, AdAlarm::class.java), 0))
    }

    /**
     * Hides the load button and reveals the resume button. It is reached both at startup, when
     * already ad-free, and after completion.
     */
    fun showAdFreeSuccess() {
        getAdViews().textMessage.text = "Success!"
        getAdViews().errorDetail.text = "Enjoy 2 hours of ad free browsing"
        getAdViews().loadAdButton.visibility = View.GONE
        getAdViews().resumeButton.visibility = View.VISIBLE
    }

    /**
     * MoPub is given each lifecycle event after the superclass handles it.
     */
    override fun onPause() {
        super.onPause()
        MoPub.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MoPub.onResume(this)
    }

    override fun onStart() {
        super.onStart()
        MoPub.onStart(this)
    }

    override fun onRestart() {
        super.onRestart()
        MoPub.onRestart(this)
    }

    override fun onStop() {
        super.onStop()
        MoPub.onStop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        MoPub.onDestroy(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        MoPub.onBackPressed(this)
    }
}
