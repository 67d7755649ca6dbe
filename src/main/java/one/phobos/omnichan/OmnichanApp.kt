/*
 * Sets up the app at startup and, if the ad-free flag is set, checks whether the stored ad-free
 * period is still valid. checkAdAlarm does nothing when an AdAlarm broadcast is already pending.
 * Otherwise it compares the stored expiry time clock_time with the wall clock, then either clears
 * the flag or sets an alarm again for the time left. clearAdFreeFlag performs the same preference
 * reset as AdAlarm.
 */
package one.phobos.omnichan

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatDelegate

import com.google.android.gms.ads.MobileAds

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class OmnichanApp : Application(), AnkoLogger {

    fun clearAdFreeFlag() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        sp.edit().putBoolean("is_ad_free", false).remove("time_from_boot").remove("clock_time").apply()
    }

    fun checkAdAlarm() {
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating an intent, so this
        // only tests whether an AdAlarm PendingIntent already exists.
        val alarmUp = PendingIntent.getBroadcast(this, 0,
                Intent(this, AdAlarm::class.java),
                PendingIntent.FLAG_NO_CREATE) != null

        info("AlarmUp is $alarmUp")

        if (alarmUp) return


        val currentTime = System.currentTimeMillis()

        val clockTime = PreferenceManager.getDefaultSharedPreferences(this).getLong("time_from_boot", 0)
        val clockTime2 = PreferenceManager.getDefaultSharedPreferences(this).getLong("clock_time", 0)
        val timeRemaining = clockTime2 - currentTime

        // If the time left is no larger than the time since boot, the period counts as expired.
        // For example, 30 minutes left with the device up for 2 hours clears the flag.
        if (currentTime >= clockTime2 || timeRemaining <= SystemClock.elapsedRealtime()) {
            clearAdFreeFlag()
            info("Expired")
            return
        }

        // A time left of 7,200,000 ms or more, the full two-hour period, is treated as tampering
        // and clears the flag.
        if (timeRemaining >= AdAlarm.duration) {
            clearAdFreeFlag()
            info("Tamper")
            info("Time Remaining: $timeRemaining")
            info("Duration: ${AdAlarm.duration}")
            info("Should expire at: $clockTime2")
            info("Current time is: $currentTime")
        } else if (clockTime2 != 0L && timeRemaining > 0) {
            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // timeRemaining is passed directly as the ELAPSED_REALTIME trigger time, and the first
            // check ensures it is later than the current uptime. Request code 0 matches the lookup
            // above, so the next check finds this alarm.
            am.set(AlarmManager.ELAPSED_REALTIME, timeRemaining, PendingIntent.getBroadcast(this, 0, Intent(this, AdAlarm::class.java), 0))
            info("Restarting alarm manager to go off at $timeRemaining, and current time is ${SystemClock.elapsedRealtime()}")
        } else {
            clearAdFreeFlag()
            info("ClockTime or TimeRemaining <=0")
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        MobileAds.initialize(applicationContext, "ca-app-pub-0000000000000000~0000000000")

        val sp = PreferenceManager.getDefaultSharedPreferences(this)

        if (sp.getBoolean("is_ad_free", false)) {
            checkAdAlarm()
        }
    }
}
