package one.phobos.omnichan.activities

import android.os.Bundle
import android.preference.PreferenceFragment
import one.phobos.omnichan.fragments.SettingsFragment
import org.jetbrains.anko.startActivity

class SettingsActivity : ThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after a configuration change the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            val fragment = SettingsFragment()
            // "restart" makes the fragment reopen the screen the theme was changed on
            fragment.arguments = Bundle().apply { putBoolean("restart", intent.getBooleanExtra("restart", false)) }
            fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    /**
     * Starts the settings again so the new theme or card style is applied to them.
     */
    fun restartWithTheme(fragment: PreferenceFragment, value: String) {
        finish()
        startActivity<SettingsActivity>("restart" to true)
        // Zero animations, so the restart looks like an in-place refresh.
        overridePendingTransition(0, 0)
    }
}
