// The bookmarks screen, the filters screen (and a filter at work in the catalog) and the settings, each
// through its real activity against the app's database and, where a screen loads posts, the chan stand-in server.
package one.phobos.omnichan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import chanserver.ChanServer
import net.rdrei.android.dirchooser.DirectoryChooserFragment
import one.phobos.omnichan.ChanTestData.context
import one.phobos.omnichan.ChanTestData.until
import one.phobos.omnichan.activities.BookmarkActivity
import one.phobos.omnichan.activities.CatalogActivity
import one.phobos.omnichan.activities.FilterActivity
import one.phobos.omnichan.activities.FilterableActivity
import one.phobos.omnichan.activities.SettingsActivity
import one.phobos.omnichan.activities.ThreadActivity
import one.phobos.omnichan.databases.AppDatabase
import one.phobos.omnichan.fragments.SettingsFragment
import one.phobos.omnichan.models.BookmarkPost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookmarksFiltersSettingsTest {
    companion object {
        /**
         * A single temporary directory shared by every test in the class, created on first use and
         * handed to ChanServer as its data folder.
         */
        val data: File by lazy { Files.createTempDirectory("bookmarks").toFile() }
    }

    private lateinit var db: AppDatabase
    private val controllers = mutableListOf<ActivityController<*>>()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    @Before
    fun setUp() {
        ChanServer.start(data) // inside the test environment (a server made before it resets TLS handshakes)
        db = ChanTestData.freshDatabase()
        // restartPending is static and the settings test sets it, so it is reset to keep each test
        // independent of the order they run in.
        FilterableActivity.restartPending = false
    }

    @After
    fun tearDown() = controllers.forEach { runCatching { it.pause().stop().destroy() } }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(context, cls)) =
        Robolectric.buildActivity(cls, intent).setup().also { controllers += it }

    /**
     * The board extra is wrapped in slashes, so catalog("ck") opens /ck/ on 4chan.
     */
    private fun catalog(board: String) = start(CatalogActivity::class.java,
        Intent(context, CatalogActivity::class.java).putExtra("board", "/$board/").putExtra("chan", "4chan"))

    /**
     * Walks the tree depth first, yielding each view before its children's subtrees. The walk is
     * lazy, so first() stops at the first match.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

    /**
     * Shared across calls, so every event of one gesture carries the down time of its ACTION_DOWN.
     */
    private var downTime = 0L
    private fun RecyclerView.touch(action: Int, x: Float, y: Float) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
        // Idling 20 ms after each event lets the list's touch and animation callbacks run between
        // events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** The colour at the top left of what an ImageView shows. */
    private fun pixel(v: ImageView): Int? = v.drawable?.let { d ->
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).also { d.setBounds(0, 0, 4, 4); d.draw(Canvas(it)) }.getPixel(0, 0)
    }

    /**
     * A 40×30 solid red PNG, stored as each bookmark's thumbnail so the test can check that a row
     * draws red.
     */
    private val red: ByteArray by lazy {
        val image = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply { graphics.run { color = java.awt.Color.RED; fillRect(0, 0, 40, 30) } }
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test
    fun bookmarksShowDragSwipeClearAndOpenThread() {
        ChanServer.addBoard("4chan", "g", "Technology", "", true)
        // The returned post number becomes the parent of the second post, which gives the thread
        // the two posts awaited later.
        val op = ChanServer.addPost("4chan", "g", 0, """{"sub":"Tea","com":"first"}""", null, null).toString()
        ChanServer.addPost("4chan", "g", op.toLong(), """{"com":"second"}""", null, null)
        // Only op exists on the server; 2002 and 3003 are bookmarks with no thread behind them.
        val threads = listOf(op, "2002", "3003")
        // Each bookmark is stored with its list index as its position. Only the first has a
        // subject.
        threads.forEachIndexed { i, t ->
            db.addBookmark(BookmarkPost(0, i, "4chan", "/g/", t, 1500000000L, if (i == 0) "Tea" else "", "comment $i", red))
            // The count is polled after each insert rather than assumed, so the positions go in
            // one at a time.
            until("bookmark $i stored") { db.getBookmarkCount() == i + 1 }
        }

        val a = start(BookmarkActivity::class.java)
        val list = a.get().window.decorView.all().filterIsInstance<RecyclerView>().first()
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        // Returns null for a hidden TextView, so a row without a subject shows null in the
        // expected lists.
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        val ids = listOf(R.id.bookmarkSubject, R.id.bookmarkComment, R.id.bookmarkThread)
        assertEquals(listOf("Tea", "comment 0", "/g/$op"), ids.map { text(0, it) })
        assertEquals(listOf(null, "comment 1", "/g/2002"), ids.map { text(1, it) })
        // 1500000000 seconds after the epoch falls in July 2017.
        assertTrue(text(1, R.id.bookmarkTime)!!.contains("2017")) // stored seconds shown as a date
        until("thumbnail") { pixel(row(0).findViewById(R.id.bookmarkThumbnail)) == Color.RED }

        // Drag the first row by its handle below the second.
        val handle = row(0).findViewById<View>(R.id.handle)
        // Touch coordinates are relative to the list: the row's offset plus the handle's offset
        // inside the row plus half the handle.
        val x = row(0).left + handle.left + handle.width / 2f
        val y = row(0).top + handle.top + handle.height / 2f
        list.touch(MotionEvent.ACTION_DOWN, x, y)
        // Four moves of 0.3 row heights each bring the pointer 1.2 rows down, past the second row.
        for (step in 1..4) list.touch(MotionEvent.ACTION_MOVE, x, y + step * row(0).height * 0.3f)
        list.touch(MotionEvent.ACTION_UP, x, y + row(0).height * 1.2f)
        until("drop", 50) { !list.isAnimating }
        // After the drop, the adapter holds the first two threads swapped.
        assertEquals(listOf("2002", op, "3003"), a.get().getAdapter()!!.bookmarks.map { it.thread })

        // A tap opens the thread (and closes the list); leaving writes the order back.
        row(1).performClick()
        // The tapped row is now op, so the thread intent carries op's board, number and chan.
        val next = shadowOf(a.get()).nextStartedActivity
        assertEquals(ThreadActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("/g/", op, "4chan"), listOf("board", "thread", "chan").map { next.getStringExtra(it) })
        assertTrue(a.get().isFinishing)
        // Destroying the list here runs its leave path before the thread screen opens.
        a.pause().stop().destroy()
        val thread = start(ThreadActivity::class.java, next)
        until("thread posts") { thread.get().adapter.getCatalogPosts().size == 2 }
        // updateBookmarkPosition's hidden blank key gives every row the last index: the order is not kept.
        assertEquals(listOf(2, 2, 2), db.getBookmarks().map { it.position })

        // SFW mode makes the list show a grey placeholder instead of each thumbnail.
        prefs.edit().putBoolean("sfw_mode_preference", true).commit()
        val b = start(BookmarkActivity::class.java)
        val list2 = b.get().window.decorView.all().filterIsInstance<RecyclerView>().first()
        assertEquals(threads, b.get().getAdapter()!!.bookmarks.map { it.thread }) // back in the stored order
        // Equal red, green and blue inside 0x40..0xC0 means a mid grey, neither the red image nor
        // black or white.
        until("hidden image") { pixel(list2.getChildAt(0).findViewById(R.id.bookmarkThumbnail))?.let { p ->
            Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p) && Color.red(p) in 0x40..0xC0 } == true }

        // Swipe the first row away to the left.
        val cy = list2.getChildAt(0).let { it.top + it.height / 2f }
        list2.touch(MotionEvent.ACTION_DOWN, 160f, cy)
        // The pointer moves from x = 160 leftward, past the list's left edge to −40, far enough to
        // count as a swipe.
        for (x2 in listOf(150f, 130f, 100f, 60f, 20f, -40f)) list2.touch(MotionEvent.ACTION_MOVE, x2, cy)
        list2.touch(MotionEvent.ACTION_UP, -40f, cy)
        until("swipe", 50) { b.get().getAdapter()!!.itemCount == 2 }
        assertEquals(listOf("2002", "3003"), b.get().getAdapter()!!.bookmarks.map { it.thread })
        // removeBookmarks deletes with a hidden blank key: every stored bookmark goes.
        assertEquals(0, db.getBookmarkCount())

        // One bookmark is re-added so the Clear All path has something to delete.
        db.addBookmark(BookmarkPost(0, 0, "4chan", "/g/", op, 1500000000L, "Tea", "first", red))
        until("bookmark stored") { db.getBookmarkCount() == 1 }
        val c = start(BookmarkActivity::class.java)
        val toolbar = c.get().window.decorView.all().filterIsInstance<Toolbar>().first()
        // 1122 is the Clear All item's id. The toolbar menu is polled because it may be filled
        // after setup.
        until("menu") { toolbar.menu.findItem(1122) != null }
        assertEquals("Clear All", toolbar.menu.findItem(1122).title)
        toolbar.menu.performIdentifierAction(1122, 0)
        // Checked without waiting, so Clear All has already emptied the table when the menu action
        // returns.
        assertEquals(0, db.getBookmarkCount())
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun filterDialogMatchesSavesRemovesAndHidesCatalogThreads() {
        val f = start(FilterActivity::class.java)
        // add opens the add-filter dialog, optionally probes its live match line, fills in the
        // final values and confirms with the positive button.
        fun add(pattern: String, regex: Boolean, ignoreCase: Boolean, probe: Boolean = false) {
            f.get().findViewById<View>(R.id.addFilterButton).performClick()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            val regexText = d.findViewById<EditText>(R.id.regexText)
            // Reads which of the two result views is visible. When both are hidden the state is
            // "neither".
            fun state(): String = listOf(R.id.yesmatch, R.id.nomatch).map { d.findViewById<View>(it).visibility == View.VISIBLE }
                .let { (yes, no) -> if (yes) "match" else if (no) "no match" else "neither" }
            if (probe) { // the live match line as the pattern, its kind and the sample text change
                d.findViewById<EditText>(R.id.testText).setText("a caat here")
                // With the case-sensitive default, "CAAT" does not occur in "a caat here". Ticking
                // ignore case then makes it match.
                regexText.setText("CAAT")
                assertEquals("no match", state())
                d.findViewById<CheckBox>(R.id.ignoreCase).isChecked = true
                assertEquals("match", state())
                // Ignore case is still ticked, yet the literal text "ca+t" is not in the sample.
                regexText.setText("ca+t")
                assertEquals("no match", state()) // plain text is taken literally
                // As a regex, ca+t matches "caat".
                d.findViewById<CheckBox>(R.id.isRegex).isChecked = true
                assertEquals("match", state())
                regexText.setText("ca(t")
                assertEquals("neither", state()) // an invalid regex
            }
            // The final values are set after any probing, so only they reach the saved filter.
            regexText.setText(pattern)
            d.findViewById<CheckBox>(R.id.isRegex).isChecked = regex
            d.findViewById<CheckBox>(R.id.ignoreCase).isChecked = ignoreCase
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        add("ca+t", regex = true, ignoreCase = true, probe = true)
        add("tea", regex = false, ignoreCase = false)
        val list = f.get().findViewById<RecyclerView>(R.id.filterList)
        until("rows") { list.childCount == 2 }
        assertEquals(listOf("ca+t", "tea"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.filterPattern).text.toString() })
        // The database keeps pattern, regex flag and ignore-case flag in the order the filters
        // were added.
        assertEquals(listOf(Triple("ca+t", true, true), Triple("tea", false, false)), db.getFilters().map { Triple(it.pattern, it.isRegex, it.ignoreCase) })

        list.getChildAt(0).findViewById<View>(R.id.removeFilter).performClick()
        assertEquals(listOf("tea"), db.getFilters().map { it.pattern })
        // A new activity reads the list back from the database, which shows the removal was
        // stored.
        val g = start(FilterActivity::class.java)
        assertEquals(listOf("tea"), g.get().adapter!!.filters.map { it.pattern })

        ChanServer.addBoard("4chan", "ck", "Food", "", true)
        for (sub in listOf("I like tea", "TEA time", "Coffee")) ChanServer.addPost("4chan", "ck", 0, """{"sub":"$sub","com":"hi"}""", null, null)
        val cat = catalog("ck")
        until("catalog") { cat.get()._posts != null }
        // A plain filter is case-sensitive unless ignore case was ticked.
        assertEquals(setOf("TEA time", "Coffee"), cat.get()._posts!!.map { it.subject }.toSet())
    }

    @Test
    fun settingsStoreChoicesAndRestartWithTheme() {
        ChanServer.addBoard("4chan", "po", "Papercraft", "", true)
        ChanServer.addPost("4chan", "po", 0, """{"sub":"Crane","com":"fold"}""", null, null)
        val cat = catalog("po")
        until("catalog") { cat.get()._posts != null }
        // Pausing and stopping leave the catalog in the background; the restart at the end relies
        // on this.
        cat.pause().stop() // the settings open over it
        // Thread 1 on /po/ is hidden so that show_all_threads has something to restore.
        db.hideThread("4chan", "/po/", "1")
        // The location set starts as just "board", which the summary check below reflects.
        prefs.edit().putStringSet("subfolder_location", setOf("board")).commit()
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A Pictures folder is created under external storage so the directory chooser has a
        // folder to pick.
        val pictures = File(Environment.getExternalStorageDirectory(), "Pictures").apply { mkdirs() }

        val s = start(SettingsActivity::class.java)
        fun frag(a: Activity) = a.fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        // Finds the adapter position of the preference with this key and clicks it. first() throws
        // if no such preference is listed.
        fun ListView.click(key: String) =
            performItemClick(null, (0 until adapter.count).first { (adapter.getItem(it) as? Preference)?.key == key }, 0)
        val root = frag(s.get()).view.findViewById<ListView>(android.R.id.list)

        root.click("show_all_threads")
        assertEquals("Hidden threads restored", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<String>(), db.getHiddenThreads("4chan", "/po/"))
        root.click("filters")
        assertEquals(FilterActivity::class.java.name, shadowOf(s.get()).nextStartedActivity.component!!.className)

        val sub = frag(s.get()).findPreference("subfolder_location")
        // The location preference stays disabled until subfolders is ticked, and its summary shows
        // the stored set.
        assertEquals(listOf(false, "board"), listOf(sub.isEnabled, sub.summary))
        root.click("subfolders")
        assertTrue(sub.isEnabled)
        root.click("subfolder_location")
        // Ticks the fourth option of the multi-select dialog and confirms it, so the stored set
        // gains a second name.
        ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(3); it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("thread_nameboard", sub.summary) // names joined by the hidden "" separator

        root.click("save_location")
        until("chooser") { s.get().fragmentManager.fragments.any { it is DirectoryChooserFragment } }
        val chooser = s.get().fragmentManager.fragments.filterIsInstance<DirectoryChooserFragment>().first()
        chooser.view!!.findViewById<ListView>(R.id.directoryList).let { l ->
            l.performItemClick(null, (0 until l.adapter.count).first { l.adapter.getItem(it).toString() == "Pictures" }, 0) }
        chooser.view!!.findViewById<View>(R.id.btnConfirm).performClick()
        // Confirming the chooser stores the picked folder's absolute path and shows it as the
        // summary.
        assertEquals(pictures.absolutePath, prefs.getString("save_directory", null))
        assertEquals(pictures.absolutePath, frag(s.get()).findPreference("save_location").summary)

        // Theme: chosen in the nested screen (root item 1); the colours are stored and the screen restarts.
        root.click("appearance")
        // choose opens the key's list dialog inside the nested appearance screen and clicks the
        // item whose index matches value.
        fun choose(a: Activity, key: String, value: String) {
            val screen = frag(a).findPreference("appearance") as PreferenceScreen
            screen.dialog.findViewById<ListView>(android.R.id.list).click(key)
            val d = ShadowAlertDialog.getLatestAlertDialog()
            shadowOf(d).clickOnItem((frag(a).findPreference(key) as ListPreference).findIndexOfValue(value))
            d.dismiss() // what the choice posts to the dialog's window, which Robolectric leaves unattached
            shadowOf(Looper.getMainLooper()).idle()
        }
        choose(s.get(), "theme_choice", "Tomorrow")
        // Reads the Tomorrow style's attributes. The getColor default of 1 differs from the prefs
        // default of 0, so a colour missing on both sides would still fail.
        val tomorrow = context.obtainStyledAttributes(R.style.ChanTheme_Tomorrow, R.styleable.ChanTheme)
        assertEquals(listOf("Tomorrow", tomorrow.getString(R.styleable.ChanTheme_theme_name), tomorrow.getColor(R.styleable.ChanTheme_background_color, 1),
            tomorrow.getColor(R.styleable.ChanTheme_url_color, 1)),
            listOf(prefs.getString("theme_choice", null), prefs.getString("theme_name", null), prefs.getInt("background_color", 0), prefs.getInt("url_color", 0)))
        // A theme change marks a restart as pending and finishes the settings screen.
        assertTrue(FilterableActivity.restartPending && s.get().isFinishing)
        val restart = shadowOf(s.get()).nextStartedActivity
        // The screen relaunches itself with restart = true.
        assertEquals(listOf(SettingsActivity::class.java.name, true), listOf(restart.component!!.className, restart.getBooleanExtra("restart", false)))

        val s2 = start(SettingsActivity::class.java, restart)
        fun themeName(a: Activity) = TypedValue().also { a.theme.resolveAttribute(R.attr.theme_name, it, true) }.string.toString()
        assertEquals("Tomorrow", themeName(s2.get()))
        val nested = (frag(s2.get()).findPreference("appearance") as PreferenceScreen).dialog
        // The restart extra makes the settings screen reopen the nested appearance dialog.
        assertTrue(nested.isShowing) // reopened, on the theme's own dark background
        fun background(v: View) = (v.background as ColorDrawable).color
        val dark = tomorrow.getColor(R.styleable.ChanTheme_background_color, 1)
        assertEquals(listOf(dark, dark), listOf(background(s2.get().window.decorView), background(nested.window.decorView)))
        choose(s2.get(), "card_style", "Compact")
        assertEquals("Compact", prefs.getString("card_style", null))
        // A card style change also finishes the screen and relaunches it with the restart extra.
        assertTrue(s2.get().isFinishing && shadowOf(s2.get()).nextStartedActivity.getBooleanExtra("restart", false))

        // The catalog below comes back recreated with the new theme.
        val old = cat.get()
        // Restarting and resuming the stopped catalog with a restart pending recreates it as a new
        // instance.
        cat.restart().resume()
        until("recreate") { cat.get() !== old }
        // The recreated catalog clears the pending flag and uses the Tomorrow theme.
        assertEquals(listOf(false, "Tomorrow"), listOf(FilterableActivity.restartPending, themeName(cat.get())))
    }
}
