/*
 * Receives the alarm broadcast that ends the ad-free period and resets the stored ad-free state in
 * the default shared preferences.
 */
package one.phobos.omnichan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager

class AdAlarm : BroadcastReceiver() {

    companion object {
        // Length of the ad-free period in milliseconds
        val duration: Int = 7200000
    }

    override fun onReceive(context: Context, intent: Intent) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // Clears the flag and both stored timestamps, so OmnichanApp.onCreate skips checkAdAlarm
        // on the next start.
        sp.edit().putBoolean("is_ad_free", false).remove("time_from_boot").remove("clock_time").apply()
    }
}
