/*
 * Builds the app's settings screen from the preferences XML and wires each entry to its action:
 * restoring hidden threads, opening filters, choosing a save folder, toggling subfolder options,
 * and changing theme or card style. All values live in the default SharedPreferences, which every
 * handler reads and writes directly. Choosing a save folder first checks read-storage permission;
 * when it is missing, the request's answer arrives in onRequestPermissionsResult, which opens the
 * same folder chooser. Theme changes copy the chosen style's colors into preferences, mark a
 * restart pending and ask SettingsActivity to restart.
 */
package one.phobos.omnichan.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.content.res.TypedArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics

import net.rdrei.android.dirchooser.DirectoryChooserConfig
import net.rdrei.android.dirchooser.DirectoryChooserFragment

import one.phobos.omnichan.R
import one.phobos.omnichan.activities.FilterActivity
import one.phobos.omnichan.activities.FilterableActivity
import one.phobos.omnichan.activities.SettingsActivity
import one.phobos.omnichan.databases.getDatabase

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

@Suppress("DEPRECATION")
class SettingsFragment : PreferenceFragment(), AnkoLogger {
    /**
     * Ties the storage permission request made from the save_location click to its answer in
     * onRequestPermissionsResult; both must use this same value.
     */
    val permissionRequestCode = 111
    /**
     * Set in onCreate; the theme and card style listeners, which are attached later in
     * onCreateView, log events through it.
     */
    lateinit var firebaseAnalytics : FirebaseAnalytics

    /**
     * Copies color and name values from a TypedArray obtained with R.styleable.ChanTheme, so each
     * index is a position in that styleable. A missing color comes back as the default 0, and
     * theme_name may be stored as null. apply() writes to disk asynchronously, so the values are
     * readable in memory at once.
     */
    fun saveThemeColors(attrs : TypedArray){
        val prefs = PreferenceManager.getDefaultSharedPreferences(this.activity)
        val editor = prefs.edit()

        editor?.putInt("background_color", attrs.getColor(0, 0))
        editor?.putInt("card_color", attrs.getColor(1, 0))
        editor?.putInt("subject_color", attrs.getColor(9, 0))
        editor?.putInt("reply_color", attrs.getColor(6, 0))
        editor?.putInt("quote_color", attrs.getColor(5, 0))
        editor?.putInt("rquote_color", attrs.getColor(7, 0))
        editor?.putInt("exposed_color", attrs.getColor(2, 0))
        editor?.putInt("text_color", attrs.getColor(10, 0))
        editor?.putInt("url_color", attrs.getColor(12, 0))
        editor?.putString("theme_name", attrs.getString(11))

        editor.apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)

        val unhideAllThreads = findPreference("show_all_threads")
        unhideAllThreads?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Clears every hidden thread in the activity's database in one call; the toast then
            // confirms it.
            activity.getDatabase().clearHiddenThreads()
            var toast = Toast.makeText(activity, "Hidden threads restored", Toast.LENGTH_SHORT)
            toast.show(); toast.show()
            // Returning true marks the click as handled.
            return@OnPreferenceClickListener true
        }

        val filtersPref = findPreference("filters")
        filtersPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
           activity.startActivity<FilterActivity>()
            return@OnPreferenceClickListener true
        }

        // Must run before the user can change theme or card style, because those listeners use
        // this lateinit field.
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // A null arguments bundle counts as false. The flag is reset before the click so that a
        // later state restore does not reopen the entry.
        if(arguments?.getBoolean("restart") ?: false) {
            arguments.putBoolean("restart", false)
            // Simulates a tap on list position 1 of the preference screen, so which entry opens
            // depends on the order in the preferences XML.
            preferenceScreen.onItemClick(null, null, 1, 0)
        }
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // An empty grantResults array, which happens when the request is interrupted, is
            // treated like a denial.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(this.activity)
                // Falls back to an "Omnichan" folder under external storage when no directory has
                // been saved yet.
                var dir = prefs.getString("save_directory", Environment.getExternalStorageDirectory().absolutePath+"/Omnichan")
                var chooserDialog : DirectoryChooserFragment = DirectoryChooserFragment.newInstance(
                        DirectoryChooserConfig.builder()
                                .newDirectoryName("Omnichan")
                                .initialDirectory(dir)
                                .build())
                // The later setStyle call below replaces both the style and the theme set here, so
                // that call decides how the dialog looks.
                chooserDialog.setStyle(R.style.FullscreenTheme, 0)
                chooserDialog.setDirectoryChooserListener(object : DirectoryChooserFragment.OnFragmentInteractionListener {
                    override fun onCancelChooser()
                    {
                        chooserDialog.dismiss()
                    }
                    override fun onSelectDirectory(path : String)
                    {
                        val prefs = PreferenceManager.getDefaultSharedPreferences(this@SettingsFragment.activity)
                        // Saves the choice and updates the summary so the screen shows the new
                        // path without being rebuilt.
                        prefs.edit().putString("save_directory", path).apply()
                        findPreference("save_location")?.setSummary(path)
                        chooserDialog.dismiss()
                    }
                })
                chooserDialog.setTargetFragment(this, 0)
                val themePrefs = PreferenceManager.getDefaultSharedPreferences(this.activity)
                var theme = themePrefs.getString("theme_choice", "Default")
                // Only "Tomorrow" and "AMOLED" get the dark overlay. Any other value, including
                // the default "Default", gets the light one.
                if(theme == "Tomorrow" || theme == "AMOLED")
                    chooserDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE, com.mobfox.sdk.R.style.ThemeOverlay_AppCompat_Dark)
                else
                    chooserDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE, com.mobfox.sdk.R.style.ThemeOverlay_AppCompat)
                chooserDialog.show(fragmentManager, null)
            }
            else
            {
                activity.alert("Sorry, this app can't view directories without that permission."){
                    positiveButton("Close") {}
                }.show()
            }
        }
    }

    @SuppressLint( "NewApi", "ResourceAsColor")
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val tv = TypedValue()
        // With resolveRefs set to true, tv.data holds the final value of windowBackground. That
        // value is painted behind the preference list so it does not show through to the activity.
        activity.theme.resolveAttribute(android.R.attr.windowBackground, tv, true)
        view?.setBackgroundColor(tv.data)
        val appBarLayout = view?.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's navigation icon behaves like the system back button.
        appBarLayout?.setNavigationOnClickListener {
            activity.onBackPressed()
        }

        val subPref = findPreference("subfolder_location")
        if(subPref != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this.activity)
            // The subfolder location entry is usable only while the subfolders switch is on. The
            // switch defaults to off.
            subPref.isEnabled = prefs.getBoolean("subfolders", false)
        }
        // Keeps that enabled state in sync as the switch changes. Returning true lets the
        // preference store the new boolean.
        findPreference("subfolders")?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, value ->
                    findPreference("subfolder_location")?.isEnabled = value as Boolean
                    return@OnPreferenceChangeListener true
                }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this.activity)
        val state = prefs.getStringSet("subfolder_location", setOf<String>())

        // Joins the selected entries with no separator, in the set's iteration order; for example
        // {"a","b"} shows as "ab", and an empty set leaves the summary blank.
        findPreference("subfolder_location")?.summary = state.joinToString(separator = "", prefix= "", postfix = "")

        findPreference("subfolder_location")?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    findPreference("subfolder_location")?.summary = (newValue as Set<String>).joinToString(separator = "", prefix= "", postfix = "")
                    return@OnPreferenceChangeListener true
        }

        // The value of dir here only seeds the summary. The click handler reads the preference
        // again so it sees folders chosen after the view was built.
        var dir = prefs.getString("save_directory", Environment.getExternalStorageDirectory().absolutePath+"/Omnichan")
        findPreference("save_location")?.summary = dir
        findPreference("save_location")?.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this.activity)
                    dir = prefs.getString("save_directory", Environment.getExternalStorageDirectory().absolutePath+"/Omnichan")
                    // Without read permission, API 23 and later ask for it and the chooser opens
                    // from onRequestPermissionsResult. On older versions nothing opens. Either
                    // way, returning false reports the click as not handled.
                    if (ContextCompat.checkSelfPermission(activity,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED)
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            this.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), this.permissionRequestCode)
                        }
                        return@OnPreferenceClickListener false
                    }
                    var chooserDialog : DirectoryChooserFragment = DirectoryChooserFragment.newInstance(
                            DirectoryChooserConfig.builder()
                                    .newDirectoryName("Omnichan")
                                    .initialDirectory(dir)
                                    .build())
                    chooserDialog.setStyle(R.style.FullscreenTheme, 0)
                    chooserDialog.setDirectoryChooserListener(object : DirectoryChooserFragment.OnFragmentInteractionListener {
                        override fun onCancelChooser()
                        {
                            chooserDialog.dismiss()
                        }
                        override fun onSelectDirectory(path : String)
                        {
                            val prefs = PreferenceManager.getDefaultSharedPreferences(this@SettingsFragment.activity)
                            prefs.edit().putString("save_directory", path).apply()
                            findPreference("save_location")?.summary = path
                            chooserDialog.dismiss()
                        }
                    })
                    // Setting this fragment as target ties the dialog to it inside the fragment
                    // manager.
                    chooserDialog.setTargetFragment(this, 0)
                    val themePrefs = PreferenceManager.getDefaultSharedPreferences(this.activity)
                    var theme = themePrefs.getString("theme_choice", "Default")
                    if(theme == "Tomorrow" || theme == "AMOLED")
                        chooserDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE, com.mobfox.sdk.R.style.ThemeOverlay_AppCompat_Dark)
                    else
                        chooserDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE, com.mobfox.sdk.R.style.ThemeOverlay_AppCompat)
                    chooserDialog.show(fragmentManager, null)
                    return@OnPreferenceClickListener true
                }


        val themeChoice = findPreference("theme_choice")
        // Each recognised name loads that style's ChanTheme attributes, applies the style to the
        // activity theme, saves its colors and recycles the array. "Photon" maps to the
        // DefaultLight style. An unrecognised value saves no colors but still sets the restart
        // flag and restarts.
        themeChoice.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {pref, obj ->
            val bundle = Bundle()
            bundle.putString("theme", obj.toString())
            firebaseAnalytics.logEvent("change_theme", bundle)

            if(obj == "Default") {
                // obtainStyledAttributes reads the style directly, so the colors saved are the
                // style's own and do not depend on the theme currently applied.
                val attrs = activity.obtainStyledAttributes(R.style.ChanTheme_Default, R.styleable.ChanTheme)
                activity.theme.applyStyle(R.style.ChanTheme_Default, true)
                saveThemeColors(attrs)
                // Recycling is needed because saveThemeColors has finished reading the array;
                // touching it after this is not allowed.
                attrs.recycle()
            }
            else if(obj == "Yotsuba") {
                val attrs = activity.obtainStyledAttributes(R.style.ChanTheme_Yotsuba, R.styleable.ChanTheme)
                activity.theme.applyStyle(R.style.ChanTheme_Yotsuba, true)
                saveThemeColors(attrs)
                attrs.recycle()
            }
            else if(obj == "YotsubaB") {
                val attrs = activity.obtainStyledAttributes(R.style.ChanTheme_YotsubaB, R.styleable.ChanTheme)
                activity.theme.applyStyle(R.style.ChanTheme_YotsubaB, true)
                saveThemeColors(attrs)
                attrs.recycle()
            }
            else if(obj == "Tomorrow") {
                val attrs = activity.obtainStyledAttributes(R.style.ChanTheme_Tomorrow, R.styleable.ChanTheme)
                activity.theme.applyStyle(R.style.ChanTheme_Tomorrow, true)
                saveThemeColors(attrs)
                attrs.recycle()
            }
            else if(obj == "Photon") {
                val attrs = activity.obtainStyledAttributes(R.style.ChanTheme_DefaultLight, R.styleable.ChanTheme)
                activity.theme.applyStyle(R.style.ChanTheme_DefaultLight, true)
                saveThemeColors(attrs)
                attrs.recycle()
            }
            else if(obj == "AMOLED") {
                val attrs = activity.obtainStyledAttributes(R.style.ChanTheme_AMOLED, R.styleable.ChanTheme)
                activity.theme.applyStyle(R.style.ChanTheme_AMOLED, true)
                saveThemeColors(attrs)
                attrs.recycle()
            }

            // A shared flag on FilterableActivity, set before restartWithTheme is called.
            FilterableActivity.restartPending = true

            (activity as SettingsActivity).restartWithTheme(this, obj as String)
            return@OnPreferenceChangeListener true
        }

        val cardStyle = findPreference("card_style")
        // Follows the same sequence as a theme change: log the event, set the restart flag and
        // restart. Here the new card style value is what restartWithTheme receives.
        cardStyle.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, obj ->
            val bundle = Bundle()
            bundle.putString("card_style", obj.toString())
            firebaseAnalytics.logEvent("change_card_style", bundle)
            view.invalidate()

            FilterableActivity.restartPending = true
            (activity as SettingsActivity).restartWithTheme(this, obj as String)
            return@OnPreferenceChangeListener true
        }

        // Throws if the superclass returned no view, since this method must return a non-null
        // View.
        return view!!
    }
}
