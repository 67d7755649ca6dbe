// The app start's ad-free check, the rewarded-video screen on the MoPub stand-in (which serves nothing; only
// the test's own completeRewardedVideo plays a watched video), the alarm that ends the ad-free period, the gallery
// banner stepping aside, and the drawer's About, Feedback and Remove ads items, through the real classes.
package one.phobos.omnichan

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.util.TypedValue
import android.view.View
import com.mikepenz.aboutlibraries.ui.LibsActivity
import com.mopub.common.MoPubReward
import com.mopub.mobileads.MoPubRewardedVideos
import one.phobos.omnichan.ChanTestData.context
import one.phobos.omnichan.ChanTestData.until
import one.phobos.omnichan.activities.DownloadGalleryActivity
import one.phobos.omnichan.activities.MainActivity
import one.phobos.omnichan.activities.RewardedVideoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsAboutTest {
    /**
     * Every activity started through start is recorded here so tearDown can destroy it.
     * runCatching keeps one failing teardown from skipping the rest.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * A getter, so each read fetches the preferences again and sees every commit made so far.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before
    fun setUp() {
        // Each test begins from an empty app database.
        ChanTestData.freshDatabase()
    }

    @After
    fun tearDown() = controllers.forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * setup() drives the activity through create, start and resume until it is visible, so its
     * views can be read at once.
     */
    private fun <T : android.app.Activity> start(cls: Class<T>, intent: Intent = Intent(context, cls)) =
        Robolectric.buildActivity(cls, intent).setup().also { controllers += it }

    @Test
    fun appStartChecksTheAdFreePeriodAsWritten() {
        val app = context as OmnichanApp
        // startWith cancels any alarm left from the previous case; FLAG_NO_CREATE yields null when
        // none exists, hence the ?. call. It then stores an ad-free record stamped with the
        // current boot time and a wall-clock expiry of now plus left. Finally it reruns the app's
        // onCreate and reports whether the flag survived.
        fun startWith(left: Long): Boolean {
            PendingIntent.getBroadcast(app, 0, Intent(app, AdAlarm::class.java), PendingIntent.FLAG_NO_CREATE)?.cancel()
            prefs.edit().putBoolean("is_ad_free", true).putLong("time_from_boot", SystemClock.elapsedRealtime())
                .putLong("clock_time", System.currentTimeMillis() + left).commit()
            app.onCreate()
            return prefs.getBoolean("is_ad_free", false)
        }
        // Just after boot with an hour left: the alarm is set at an elapsed time equal to the time left.
        assertTrue(startWith(3_600_000))
        // Reading the next alarm this way also removes it from the shadow's queue, so the null
        // check later sees only alarms set after this point.
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
        // The window allows up to ten seconds of slack below the hour that was stored as left.
        assertTrue(alarm.triggerAtTime in 3_590_000..3_600_000)
        // More than a whole period left: cleared with both times.
        assertFalse(startWith(AdAlarm.duration + 60_000L))
        assertFalse(prefs.contains("clock_time") || prefs.contains("time_from_boot"))
        // Three hours after boot, an hour still left: the expiry check (time left <= time since boot) ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
        assertFalse(startWith(3_600_000))
        // An expired period schedules no alarm.
        assertEquals(null, alarms.nextScheduledAlarm)
    }

    @Test
    fun rewardedVideoFailsRetriesAndACompletedVideoGivesAnAdFreePeriodUntilTheAlarm() {
        // With auto-schedule on, the shadow fires each alarm once the clock passes its trigger
        // time; the final step depends on this.
        ShadowAlarmManager.setAutoSchedule(true)
        // banner() starts a new gallery on every call, so it reports the banner state at that
        // moment.
        fun banner() = start(DownloadGalleryActivity::class.java, Intent(context, DownloadGalleryActivity::class.java)
            .putExtra("site", "4chan").putExtra("board", "/g/").putExtra("threadID", "1").putExtra("threadName", "t"))
            .get().findViewById<View>(R.id.galleryAdBanner).visibility
        assertEquals(View.VISIBLE, banner())

        val ui = start(RewardedVideoActivity::class.java).get().getAdViews()
        fun shown() = listOf(ui.textMessage.text.toString(), ui.errorDetail.text.toString(),
            ui.loadAdButton.visibility == View.VISIBLE, ui.resumeButton.visibility == View.VISIBLE)
        // The expected failure tuple is the message, the detail, a visible Watch Ad button and a
        // hidden resume button.
        val failed = listOf("Ad failed to load", "Error: Ad failed to load. Please try again later.", true, false)
        until("load failure") { shown() == failed }
        ui.loadAdButton.performClick() // "Watch Ad" asks again
        // While loading, only the message and the load button are compared.
        assertEquals(listOf("Loading ad, please wait", false), shown().let { listOf(it[0], it[2]) })
        until("second failure") { shown() == failed }
        assertFalse(prefs.getBoolean("is_ad_free", false))

        // Drives the rewarded-video completion callback directly, with an empty label and a zero
        // amount.
        MoPubRewardedVideos.completeRewardedVideo("YOUR_MOPUB_AD_UNIT_ID", MoPubReward("", 0))
        assertEquals(listOf("Success!", "Enjoy 2 hours of ad free browsing", false, true), shown())
        val boot = prefs.getLong("time_from_boot", 0)
        assertTrue(prefs.getBoolean("is_ad_free", false) && boot in 1..SystemClock.elapsedRealtime())
        // The stored wall-clock expiry lies between one minute short of a full period from now and
        // exactly a full period from now.
        assertTrue(prefs.getLong("clock_time", 0) - System.currentTimeMillis() in AdAlarm.duration - 60_000..AdAlarm.duration)
        // peek leaves the alarm queued, so auto-schedule can still fire it later. It is set at the
        // stored boot stamp plus one period.
        alarms.peekNextScheduledAlarm()!!.let { assertEquals(listOf(AlarmManager.ELAPSED_REALTIME, boot + AdAlarm.duration), listOf(it.type, it.triggerAtTime)) }
        // A gallery opened after the reward hides its banner.
        assertEquals(View.GONE, banner())

        // Two hours on, the alarm's broadcast reaches AdAlarm, which ends the period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdAlarm.duration + 1_000L))
        // Runs whatever the alarm's broadcast posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // is_ad_free is read with a default of true, so this passes only if the flag is stored as
        // false, not merely removed.
        assertEquals(listOf(false, false), listOf(prefs.getBoolean("is_ad_free", true), prefs.contains("clock_time")))
    }

    @Test
    fun drawerAboutFeedbackAndRemoveAds() {
        // These preferences are set so MainActivity starts with these flags on and the Tomorrow
        // theme chosen. The About screen's accent is compared against that theme below.
        prefs.edit().putBoolean("hasRunBefore", true).putBoolean("update_1_23_1", true).putString("theme_choice", "Tomorrow").commit()
        val main = start(MainActivity::class.java).get()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu

        menu.performIdentifierAction(R.id.nav_about, 0)
        // nextStartedActivity pops the intent, so each later read sees only newer launches.
        val about = shadowOf(main).nextStartedActivity
        assertEquals(LibsActivity::class.java.name, about.component!!.className)
        val libs = start(LibsActivity::class.java, about).get()
        // Resolves colorAccent through the theme; for a colour attribute the data field holds the
        // ARGB value.
        fun accent(theme: android.content.res.Resources.Theme) = TypedValue().also { theme.resolveAttribute(R.attr.colorAccent, it, true) }.data
        assertEquals(accent(context.resources.newTheme().apply { applyStyle(R.style.AppTheme_OSS_Tomorrow, true) }), accent(libs.theme))
        assertEquals("About", libs.supportActionBar!!.title)

        menu.performIdentifierAction(R.id.nav_send, 0)
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SENDTO, "", "Omnichan Feedback", ""),
            listOf(mail.action, mail.dataString, mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)))
        // No app takes a mail to the hidden (blank) address: the fallback dialog, whose copy puts "" on the clipboard.
        shadowOf(context as Application).checkActivities(true)
        menu.performIdentifierAction(R.id.nav_send, 0)
        val fallback = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(fallback).message.contains("You can email me at feedback@app.example."))
        // The positive button is the copy action checked through the clipboard below.
        fallback.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        // The remove-ads selector gets a hidden, emptied list: a titled dialog with nothing to pick.
        menu.performIdentifierAction(R.id.nav_remove_ads, 0)
        val selector = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.remove_ads), shadowOf(selector).title)
        // The dialog is titled but its list adapter holds no items.
        assertEquals(0, selector.listView.adapter.count)
        // Opening the selector launches no activity.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }
}
