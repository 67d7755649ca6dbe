package one.phobos.omnichan.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import one.phobos.omnichan.R

/**
 * Applies the chan theme picked in the settings ("theme_choice") before the activity's views are
 * created; the names map to styles as in SettingsFragment. setTheme lays the style over the manifest
 * theme and makes it the activity's theme id, which dialogs such as a nested PreferenceScreen use.
 */
abstract class ThemedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate and any setContentView, or views inflate with the
        // manifest theme. An unknown or missing name gives ChanTheme_Default, and "Photon" maps to
        // the DefaultLight style.
        setTheme(
                when (PreferenceManager.getDefaultSharedPreferences(this).getString("theme_choice", "Default")) {
                    "Yotsuba" -> R.style.ChanTheme_Yotsuba
                    "YotsubaB" -> R.style.ChanTheme_YotsubaB
                    "Tomorrow" -> R.style.ChanTheme_Tomorrow
                    "Photon" -> R.style.ChanTheme_DefaultLight
                    "AMOLED" -> R.style.ChanTheme_AMOLED
                    else -> R.style.ChanTheme_Default
                })
        super.onCreate(savedInstanceState)
    }
}
