/*
 * Keeps the navigation drawer's bookmark section in step with the bookmarks stored in the
 * database, and routes drawer taps to other screens. On each resume, refreshBookmarkMenu compares
 * the generated bookmark items with the stored list. When they differ, it removes the items and
 * rebuilds them through populateBookmarks, which fills one custom action view per bookmark.
 * setupBookmarkClearButton registers this activity as the drawer's item listener and wires the
 * clear icon, which deletes all stored bookmarks and offers a timed undo. Any tapped id not
 * matched by a fixed entry is treated as a bookmark id and opens that thread.
 */
package one.phobos.omnichan.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.github.johnpersano.supertoasts.library.Style
import com.github.johnpersano.supertoasts.library.SuperActivityToast
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import one.phobos.omnichan.LinkLauncher
import one.phobos.omnichan.R
import one.phobos.omnichan.databases.database
import one.phobos.omnichan.models.BookmarkPost
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.itemsSequence
import org.jetbrains.anko.selector
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

abstract class NavDrawerActivity : ThemedActivity(), NavigationView.OnNavigationItemSelectedListener, AnkoLogger {

    /**
     * Uses the synthetic nav_view lookup, so it has to be called after the activity's layout has
     * been inflated. Until it runs, drawer taps do not reach onNavigationItemSelected.
     */
    fun setupBookmarkClearButton() {

        nav_view.setNavigationItemSelectedListener(this)

        nav_view.menu.findItem(R.id.nav_bookmark).actionView.findViewById<ImageView>(R.id.clearBookmarks).onClick {

            // The list is read before the database is cleared so the undo listener can re-insert
            // the same objects. Menu items are removed by bookmark id, which matches the item ids
            // assigned in populateBookmarks.
            val list = database.getBookmarks()
            list.forEach { nav_view.menu.removeItem(it.id) }
            database.clearBookmarks()

            // Toast with an UNDO button that restores the deleted bookmarks
            SuperActivityToast.create(this@NavDrawerActivity, Style(), 2)
                    .setButtonText("UNDO")
                    .setOnButtonClickListener("undo_clear_bookmarks", null, object : SuperActivityToast.OnButtonClickListener {
                        override fun onClick(view: View?, parcelable: Parcelable?) {
                            // Undo adds the captured bookmarks back and appends their menu rows
                            // directly, without removing anything first, so it counts on the clear
                            // having already emptied those rows.
                            list.forEach { database.addBookmark(it) }
                            populateBookmarks(list)
                        }
                    })
                    .setText("Bookmarks deleted")
                    .setDuration(3500)
                    .setAnimations(4)
                    .show()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshBookmarkMenu()
    }

    fun populateBookmarks(bookmarks: List<BookmarkPost>) {
        // When the preference is true, every thumbnail shows the hidden-image drawable instead of
        // the bookmark's photo.
        val sfwMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sfw_mode_preference", false)

        val menu = nav_view.menu
        bookmarks.forEach { post ->
            val id = post.id
            // Each bookmark becomes an item in the bookmark_list group whose itemId is the post
            // id, with an empty title because the action view carries the content.
            // refreshBookmarkMenu compares against that id, and onNavigationItemSelected looks the
            // bookmark up by it.
            val item = menu.add(R.id.bookmark_list, id, 1, "")
            item.setActionView(R.layout.bookmark_item)
            item.icon = null

            val thumbnail = if (!sfwMode) post.photo else R.drawable.image_hidden
            Glide.with(this)
                    .asBitmap()
                    .load(thumbnail)
                    .into(item.actionView.findViewById<ImageView>(R.id.bookmarkThumbnail))

            val text = item.actionView.findViewById<TextView>(R.id.bookmarkText)
            // Falls back to the comment when the subject is empty.
            text.text = if (post.subject.isNotEmpty()) post.subject else post.comment

            val thread = item.actionView.findViewById<TextView>(R.id.bookmarkThread)
            thread.text = post.board + "" + post.thread

            val time = item.actionView.findViewById<TextView>(R.id.bookmarkTime)
            // post.time is in seconds and DateUtils expects milliseconds, so 1500000000 becomes
            // 1500000000000.
            time.text = DateUtils.getRelativeTimeSpanString(post.time * 1000)

            item.actionView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Runs on the main dispatcher because it touches views, so the database read also happens on
     * the main thread. onResume does not await the returned Deferred.
     */
    fun refreshBookmarkMenu() = GlobalScope.async(Dispatchers.Main) {
        val menu = nav_view.menu
        val list = database.getBookmarks()
        // The nav_bookmark entry is excluded so that only generated bookmark rows are compared and
        // removed.
        val removeList = menu.itemsSequence()
                .filter { it.groupId == R.id.bookmark_list && it.itemId != R.id.nav_bookmark }
                .toList()

        // Rebuild only when the stored bookmarks differ from the ones in the menu
        val hasChanged = if (removeList.size != list.size) {
            true
        } else {
            // Indexing list is only reached when both sizes are equal. For example, menu ids [5,
            // 9] against stored ids [5, 7] mismatch at index 1 and trigger a rebuild. The same ids
            // in a different order also count as changed.
            removeList.withIndex().any { (index, value) -> value.itemId != list[index].id }
        }

        if (hasChanged) {
            // All old rows are removed before repopulating; skipping this would duplicate every
            // bookmark row.
            removeList.forEach {
                menu.removeItem(it.itemId)
            }
            populateBookmarks(list)
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The About screen's theme follows the theme_choice preference, and an unrecognised
            // value passes 0.
            R.id.nav_about -> LibsBuilder()
                    .withActivityTheme(
                            when (PreferenceManager.getDefaultSharedPreferences(this).getString("theme_choice", "Default")) {
                                "AMOLED" -> R.style.AppTheme_OSS_AMOLED
                                "Default" -> R.style.AppTheme_OSS_Dark
                                "Tomorrow" -> R.style.AppTheme_OSS_Tomorrow
                                "Yotsuba" -> R.style.AppTheme_OSS_Yotsuba
                                "YotsubaB" -> R.style.AppTheme_OSS_YotsubaB
                                "Photon" -> R.style.AppTheme_OSS_Photon
                                else -> 0
                            }
                    )
                    .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                    .withActivityTitle("About")
                    .start(this)
            R.id.nav_bookmark -> startActivity<BookmarkActivity>()
            // Picking index 0 opens the store link through LinkLauncher, and any other index opens
            // RewardedVideoActivity.
            R.id.nav_remove_ads ->
                selector(getString(R.string.remove_ads), listOf<String>()) { _, i ->
                    if (i == 0) {
                        LinkLauncher.open(this,
                                Uri.parse("http://play.google.com/store/apps/details?id=one.phobos.omnichan.pro"))
                    } else {
                        startActivity<RewardedVideoActivity>()
                    }
                }
            R.id.nav_token -> startActivity<PassLoginActivity>()
            R.id.nav_settings -> startActivity<SettingsActivity>()
            R.id.nav_send -> {
                val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(""))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Omnichan Feedback")
                emailIntent.putExtra(Intent.EXTRA_TEXT, "")
                // startActivity throws when no installed app can handle the intent, and the catch
                // falls back to an alert offering to copy an address to the clipboard.
                try {
                    startActivity(emailIntent)
                } catch (_: Exception) {
                    alert("I couldn't find an app on your device that can send emails." +
                            "You can email me at feedback@app.example. Want me to copy that email to your clipboard?") {
                        positiveButton(android.R.string.ok) {
                            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                    .primaryClip = ClipData.newPlainText("omnichanemail", "")
                        }
                        negativeButton(android.R.string.no) {}

                    }.show()
                }
            }
            else -> {
                (database.getBookmark(item.itemId))?.also {
                    // Reached for any id not listed above. A null lookup does nothing, and when
                    // the current activity is already a ThreadActivity it is finished so threads
                    // do not stack.
                    startActivity<ThreadActivity>("board" to it.board, "chan" to it.chan, "thread" to it.thread)
                    if (this is ThreadActivity) {
                        finish()
                    }
                }
            }
        }
        // The drawer is closed after every selection, and returning true marks the item as
        // handled.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
}
