// The boards screen as a person uses it -- MainActivity started from the manifest's launcher, its
// real dialogs, adapters, drawer and AppDatabase, the chan stand-in serving the sites' boards. Hidden strings stay:
// no default boards on first run, "/tech/" with slashes is not found.
package one.phobos.omnichan

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v7.view.menu.MenuView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import chanserver.ChanServer
import com.mikepenz.aboutlibraries.ui.LibsActivity
import one.phobos.omnichan.ChanTestData.context
import one.phobos.omnichan.ChanTestData.png
import one.phobos.omnichan.activities.BookmarkActivity
import one.phobos.omnichan.activities.MainActivity
import one.phobos.omnichan.activities.PassLoginActivity
import one.phobos.omnichan.activities.SettingsActivity
import one.phobos.omnichan.activities.ThreadActivity
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.databases.AppDatabase
import one.phobos.omnichan.fragments.AddBoardListFragment
import one.phobos.omnichan.models.BookmarkPost
import one.phobos.omnichan.models.ChanBoardListItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Created once with the class. setUp adds the sites' boards only while 4chan/boards.json is
     * absent, so a directory that already holds them is served again unchanged.
     */
    companion object {
        val data = Files.createTempDirectory("mainscreen").toFile()
    }

    private lateinit var db: AppDatabase
    /**
     * This is a getter, so each use fetches the test context's default preferences anew. The tests
     * write with commit(), so the next read sees the value.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    @Before
    fun setUp() {
        // The server is restarted on the same data directory before each test. The boards below
        // must exist before any screen asks a site for its list.
        ChanServer.start(data)
        if (!data.resolve("4chan/boards.json").exists()) {
            // The last argument is false only for /b/. The showBoards test expects /b/ to be
            // listed only once show_nsfw_boards is set, and then with its nsfw mark visible.
            ChanServer.addBoard("4chan", "g", "Technology", "Computers", true)
            ChanServer.addBoard("4chan", "b", "Random", "Anything", false)
            ChanServer.addBoard("4chan", "a", "Anime", "Cartoons", true)
            ChanServer.addBoard("lainchan", "tech", "Technology", "Lain", true)
        }
        // Each test starts with its own database. saved() and the tests write to it directly,
        // outside the activity.
        db = ChanTestData.freshDatabase()
    }

    // ---- helpers: start, wait, read and touch the screen

    private fun settle(ms: Long = 300) = repeat((ms / 20).toInt()) {
        // The main looper is paused, so idleFor advances its clock by 20 ms and runs what falls
        // due. The 5 ms sleep gives background threads real time to post results. The default 300
        // ms loops 15 times; any ms under 20 loops zero times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5)
    }

    private fun waitFor(what: String, cond: () -> Boolean) = ChanTestData.until(what, done = cond)

    /** Starts the activity (the manifest's launcher unless [intent]) and waits for its saved boards to load. */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        // Without an intent, the package manager's launcher intent is used and its component class
        // is built. The test therefore starts whatever the manifest declares as launcher, and the
        // cast expects that to be MainActivity.
        val launch = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<MainActivity>, launch).create()
        // The adapter set during create() is kept so the wait below can tell when loading the
        // saved boards replaced it. A load that only changed this adapter's contents would never
        // end the wait.
        val empty = list(c.get()).adapter
        // Runs the remaining lifecycle in Android's order, ending with a visible window so rows
        // get laid out and touches reach them.
        c.start().postCreate(null).resume().visible()
        waitFor("the saved boards") { list(c.get()).adapter !== empty }
        settle()
        return c
    }

    /**
     * The index becomes each item's first constructor value, and only /a/ is titled Anime.
     * saved("g" to "4chan", "tech" to "Lainchan") inserts (0, "/g/", "Technology", "4chan") and
     * (1, "/tech/", "Technology", "Lainchan").
     */
    private fun saved(vararg boards: Pair<String, String>) = boards.forEachIndexed { i, (b, chan) ->
        db.insertBoard(ChanBoardListItem(i, "/$b/", if (b == "a") "Anime" else "Technology", chan))
    }

    /**
     * Flattens the tree depth first, parent before children, with the root included; a plain View
     * yields only itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /**
     * Buttons are TextViews too, so their labels appear among these texts.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    private fun list(a: MainActivity): RecyclerView = a.findViewById(R.id.board_list)

    /** The rows on screen, in adapter order: the board name (and the description line in grid mode). */
    private fun rows(a: MainActivity) = list(a).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildAdapterPosition(it) >= 0 }
            .sortedBy { rv.getChildAdapterPosition(it) }
            .map { r -> listOfNotNull(r.findViewById<TextView>(R.id.boardName), r.findViewById<TextView>(R.id.boardDescription)).joinToString(" | ") { it.text } }
    }

    /**
     * Gives one "board chan" string per row in the order getBoardList returns them, e.g. "/tech/
     * Lainchan".
     */
    private fun stored() = db.getBoardList().map { "${it.board} ${it.chan}" }

    /**
     * Asserting the item first makes a missing id fail the test, rather than
     * performIdentifierAction quietly doing nothing.
     */
    private fun menu(a: MainActivity, id: Int) = a.findViewById<Toolbar>(R.id.toolbar).menu.let { assertNotNull(it.findItem(id)); it.performIdentifierAction(id, 0) }

    private fun newDialog(before: AlertDialog?): AlertDialog {
        // A dialog counts only if it differs from before and is showing. Passing null accepts
        // whichever dialog is latest, as on first run.
        waitFor("a dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); settle() }

    /**
     * Waits until the newest toast has this text. An earlier toast with the same text would
     * satisfy it at once, so callers reset ShadowToast before acting.
     */
    private fun toast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    private fun undo(a: MainActivity, text: String) {
        // The message must be on screen first. The last UNDO button in tree order is the one
        // clicked.
        assertTrue(texts(a.window.decorView).contains(text))
        views(a.window.decorView).filterIsInstance<Button>().last { it.text == "UNDO" }.performClick()
        settle()
    }

    /** Presses on [on] and moves the finger by (dx, dy) in steps, as a drag or a swipe over the board list. */
    private fun gesture(rv: RecyclerView, on: View, dx: Float, dy: Float) {
        // getDrawingRect gives the view's bounds in its own coordinates. Offsetting them into the
        // list's coordinates lets the events, sent to the list, start at the view's centre.
        val r = Rect().also { on.getDrawingRect(it); rv.offsetDescendantRectToMyCoords(on, it) }
        val t0 = SystemClock.uptimeMillis()
        // Step i is sent 20·i ms after the down time, at the centre plus i/10 of (dx, dy), so the
        // moves reach the full offset at i = 10. Each event is recycled after dispatch and
        // followed by 60 ms of looper time.
        fun send(action: Int, i: Int) = MotionEvent.obtain(t0, t0 + i * 20L, action, r.exactCenterX() + dx * i / 10,
            r.exactCenterY() + dy * i / 10, 0).let { rv.dispatchTouchEvent(it); it.recycle(); settle(60) }
        send(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, 10)
        // The long settle lets the item animations and the drag or swipe handling finish before
        // rows are read.
        settle(1000)
    }

    /**
     * The !! throws if no holder is bound at that position, that is, when the row isn't laid out.
     */
    private fun row(a: MainActivity, position: Int) = list(a).findViewHolderForAdapterPosition(position)!!.itemView

    private fun openAddDialog(a: MainActivity): AlertDialog {
        // Recorded before the click, so newDialog waits for the dialog this button opens rather
        // than an older one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        a.findViewById<FloatingActionButton>(R.id.fab).performClick()
        return newDialog(before)
    }

    private fun showBoards(a: MainActivity): AddBoardListFragment {
        // The add dialog's neutral button opens the site's board list in a fragment tagged
        // "addboard". The list counts as loaded once its progress view is gone.
        press(openAddDialog(a), DialogInterface.BUTTON_NEUTRAL)
        val f = a.fragmentManager.findFragmentByTag("addboard") as AddBoardListFragment
        waitFor("the site's boards") { f.view!!.findViewById<View>(R.id.boardLoading).visibility == View.GONE }
        settle()
        return f
    }

    /**
     * Finds the drawer's item view with this id anywhere in the NavigationView and clicks it;
     * first() fails if no such item is shown.
     */
    private fun tapNav(a: MainActivity, id: Int) = views(a.findViewById<NavigationView>(R.id.nav_view))
        .first { (it as? MenuView.ItemView)?.itemData?.itemId == id }.performClick().also { settle() }

    // ---- jobs

    @Test
    fun firstRunShowsDialogAndNoDefaultBoards() {
        val a = launch().get()
        val d = newDialog(null)
        assertEquals(a.getString(R.string.first_run_title), shadowOf(d).title)
        assertEquals(a.getString(R.string.first_run_message), shadowOf(d).message)
        assertEquals(a.getString(R.string.agree), d.getButton(DialogInterface.BUTTON_POSITIVE).text)
        press(d, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf<String>(), rows(a))
        assertTrue(prefs.getBoolean("hasRunBefore", false))
        // Relaunching after hasRunBefore is stored opens no new dialog, since the latest dialog is
        // still the first one.
        launch()
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun launcherListsSavedBoardsThenGridAfterMenuSwitch() {
        saved("g" to "4chan", "tech" to "Lainchan")
        val a = launch().get()
        waitFor("saved boards") { rows(a).size == 2 }
        assertEquals(listOf("/g/ - Technology", "/tech/ - Technology"), rows(a))
        // GridLayoutManager extends LinearLayoutManager, so list mode is checked as linear and
        // also as not grid.
        assertTrue(list(a).layoutManager is LinearLayoutManager && list(a).layoutManager !is GridLayoutManager)

        // This menu action is expected to store show_as_list as false and finish the activity. The
        // intent it starts is then launched to reach the grid screen.
        menu(a, 3311)
        assertFalse(prefs.getBoolean("show_as_list", true))
        assertTrue(a.isFinishing)
        val grid = launch(shadowOf(a).nextStartedActivity).get()
        waitFor("saved boards in the grid") { rows(grid).size == 2 }
        assertTrue(list(grid).layoutManager is GridLayoutManager)
        // In grid mode rows() joins the name and description lines, hence the " | " form.
        assertEquals(listOf("/g/ | Technology", "/tech/ | Technology"), rows(grid))
    }

    @Test
    fun addBoardLooksUpItsTitleOnTheChosenSite() {
        val a = launch().get()
        fun add(name: String) {
            val d = openAddDialog(a)
            // Selecting by ChanEnum.LAINCHAN.ordinal relies on the spinner listing the sites in
            // the enum's order.
            d.findViewById<Spinner>(R.id.spinner).setSelection(ChanEnum.LAINCHAN.ordinal)
            d.findViewById<EditText>(R.id.board_text).setText(name)
            // Reset before each press: the second wrong name fails with the same toast text as the
            // first, which would otherwise end the wait at once.
            ShadowToast.reset()
            press(d, DialogInterface.BUTTON_POSITIVE)
        }
        add("Tech")
        toast(a.getString(R.string.board_add_success))
        // The typed "Tech" is stored as /tech/, with the title the site serves.
        assertEquals(listOf("/tech/ - Technology"), rows(a))
        assertEquals(listOf("/tech/ Lainchan"), stored())
        for (wrong in listOf("nosuchboard", "/tech/")) {
            add(wrong)
            toast(a.getString(R.string.board_add_fail))
            assertEquals(listOf("/tech/ Lainchan"), stored())
        }
        assertEquals(listOf("/tech/ - Technology"), rows(a))
    }

    @Test
    fun showBoardsListsTheSiteBoardsToAddAllOrOne() {
        val a = launch().get()
        var f = showBoards(a)
        // Only lines starting with "/" are board names. While NSFW boards are hidden, /b/ is
        // missing and the hidden notice shows.
        assertEquals(listOf("/g/ - Technology", "/a/ - Anime"), texts(f.recyclerView!!).filter { it.startsWith("/") })
        assertEquals(View.VISIBLE, f.view!!.findViewById<View>(R.id.nsfwHiddenText).visibility)
        val before = ShadowAlertDialog.getLatestAlertDialog()
        f.view!!.findViewById<Button>(R.id.addAllButton).performClick()
        val ask = newDialog(before)
        assertEquals("Add 2 boards?", shadowOf(ask).message)
        press(ask, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("/g/ - Technology", "/a/ - Anime"), rows(a))
        assertEquals(listOf("/g/ 4chan", "/a/ 4chan"), stored())
        // Undoing the add-all removes both boards from the screen and from the database.
        undo(a, "2 boards added")
        assertEquals(listOf<String>(), rows(a))
        assertEquals(listOf<String>(), stored())

        // commit() writes at once, so the fragment opened next reads the new setting.
        prefs.edit().putBoolean("show_nsfw_boards", true).commit()
        f = showBoards(a)
        assertEquals(listOf("/g/ - Technology", "/b/ - Random", "/a/ - Anime"), texts(f.recyclerView!!).filter { it.startsWith("/") })
        assertEquals(View.GONE, f.view!!.findViewById<View>(R.id.nsfwHiddenText).visibility)
        // Picks the direct child of the fragment's RecyclerView whose texts include /b/.
        val random = views(f.recyclerView!!).first { (it.parent === f.recyclerView) && texts(it).contains("/b/ - Random") }
        assertEquals(View.VISIBLE, random.findViewById<View>(R.id.nsfw).visibility)
        ShadowToast.reset()
        // Tapping one row adds just that board and closes the fragment.
        random.performClick()
        toast(a.getString(R.string.board_add_success))
        settle()
        assertFalse(f.isAdded)
        assertEquals(listOf("/b/ - Random"), rows(a))
        assertEquals(listOf("/b/ 4chan"), stored())
    }

    @Test
    fun dragAndAlphabetizeReorderTheBoardsForGood() {
        saved("g" to "4chan", "a" to "4chan", "tech" to "Lainchan")
        var c = launch()
        waitFor("saved boards") { rows(c.get()).size == 3 }
        val rv = list(c.get())
        // Row 0's handle is dragged down 1.3 times the gap between the tops of rows 0 and 2. With
        // rows 100 px apart that is 260 px, past the third row, so /g/ lands last.
        gesture(rv, row(c.get(), 0).findViewById(R.id.handle), 0f, (row(c.get(), 2).top - row(c.get(), 0).top) * 1.3f)
        assertEquals(listOf("/a/ - Anime", "/tech/ - Technology", "/g/ - Technology"), rows(c.get()))
        // Destroying and relaunching reads the order back from the database, which shows the drag
        // was stored.
        c.pause().stop().destroy()
        c = launch()
        waitFor("saved boards") { rows(c.get()).size == 3 }
        assertEquals(listOf("/a/ - Anime", "/tech/ - Technology", "/g/ - Technology"), rows(c.get()))

        menu(c.get(), R.id.alphabetize)
        settle()
        assertEquals(listOf("/a/ - Anime", "/g/ - Technology", "/tech/ - Technology"), rows(c.get()))
        c.pause().stop().destroy()
        // Read after the activity is destroyed, the database holds the alphabetical order too.
        assertEquals(listOf("/a/ 4chan", "/g/ 4chan", "/tech/ Lainchan"), stored())
    }

    @Test
    fun swipeRemovesAfterConfirmingAndClearAllCanBeUndone() {
        saved("g" to "4chan", "a" to "4chan", "tech" to "Lainchan")
        val a = launch().get()
        waitFor("saved boards") { rows(a).size == 3 }
        fun swipe(position: Int): AlertDialog {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            // A leftward move across 80% of the list's width, starting on a row's name, acts as a
            // swipe. Each swipe must ask with the remove_board message.
            gesture(list(a), row(a, position).findViewById(R.id.boardName), -list(a).width * 0.8f, 0f)
            return newDialog(before).also { assertEquals(a.getString(R.string.remove_board), shadowOf(it).message) }
        }
        // Declining keeps /a/ in place. Confirming on the same row then removes it from both the
        // list and the database.
        press(swipe(1), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("/g/ - Technology", "/a/ - Anime", "/tech/ - Technology"), rows(a))
        press(swipe(1), DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("/g/ - Technology", "/tech/ - Technology"), rows(a))
        assertEquals(listOf("/g/ 4chan", "/tech/ Lainchan"), stored())

        // Clearing empties the screen and the database together, and the undo restores both in
        // their former order.
        menu(a, R.id.action_clear_boards)
        settle()
        assertEquals(listOf<String>(), rows(a))
        assertEquals(listOf<String>(), stored())
        undo(a, "2 boards removed")
        assertEquals(listOf("/g/ - Technology", "/tech/ - Technology"), rows(a))
        assertEquals(listOf("/g/ 4chan", "/tech/ Lainchan"), stored())
    }

    @Test
    fun drawerOpensItsScreensAndTheStoredBookmarks() {
        // Stored before launch so the drawer is built with it. The wait covers a store that
        // finishes later.
        db.addBookmark(BookmarkPost(0, 0, "4chan", "/g/", "1234", 1500000000, "Tea thread", "about tea", png))
        waitFor("the bookmark stored") { db.getBookmarks().size == 1 }
        val a = launch().get()
        // Each drawer entry must start its own screen. The started intent is also run through
        // setup(), so the target screen is created from it.
        for ((id, screen) in listOf(R.id.nav_bookmark to BookmarkActivity::class.java, R.id.nav_settings to SettingsActivity::class.java,
                R.id.nav_token to PassLoginActivity::class.java, R.id.nav_about to LibsActivity::class.java)) {
            tapNav(a, id)
            val started = shadowOf(a).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            Robolectric.buildActivity(screen, started).setup()
            settle()
        }

        val nav = a.findViewById<NavigationView>(R.id.nav_view)
        // The drawer uses the bookmark's id as its menu item id.
        val mark = db.getBookmarks().single()
        val item = nav.menu.findItem(mark.id)
        // The second line joins the board and the thread number.
        assertEquals(listOf("Tea thread", "/g/1234"), listOf(R.id.bookmarkText, R.id.bookmarkThread).map {
            item.actionView.findViewById<TextView>(it).text.toString() })
        tapNav(a, mark.id)
        val thread = shadowOf(a).nextStartedActivity
        assertEquals(ThreadActivity::class.java.name, thread.component!!.className)
        assertEquals(listOf("/g/", "4chan", "1234"), listOf("board", "chan", "thread").map { thread.getStringExtra(it) })

        // The clear icon sits in the action view of the bookmarks entry.
        nav.menu.findItem(R.id.nav_bookmark).actionView.findViewById<ImageView>(R.id.clearBookmarks).performClick()
        settle()
        assertEquals(null, nav.menu.findItem(mark.id))
        assertEquals(0, db.getBookmarks().size)
        undo(a, "Bookmarks deleted")
        // The restored row is waited for before the drawer entry is read again.
        waitFor("the bookmark back") { db.getBookmarks().size == 1 }
        assertEquals("Tea thread", nav.menu.findItem(mark.id).actionView.findViewById<TextView>(R.id.bookmarkText).text)
    }
}
