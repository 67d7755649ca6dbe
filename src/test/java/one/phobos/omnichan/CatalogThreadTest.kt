// A board's catalog and its threads through the real screens (MainActivity -> CatalogActivity ->
// ThreadActivity -> ViewPagerActivity, the drawer and BookmarkActivity) against the chan stand-in serving boards
// this test writes. Hidden strings stay: the share link has no host.
package one.phobos.omnichan

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import chanserver.ChanServer
import com.google.gson.JsonObject
import com.mopub.nativeads.MoPubRecyclerAdapter
import one.phobos.omnichan.ChanTestData.context
import one.phobos.omnichan.ChanTestData.png
import one.phobos.omnichan.ChanTestData.spans
import one.phobos.omnichan.activities.BoardActivity
import one.phobos.omnichan.activities.BookmarkActivity
import one.phobos.omnichan.activities.CatalogActivity
import one.phobos.omnichan.activities.MainActivity
import one.phobos.omnichan.activities.PostActivity
import one.phobos.omnichan.activities.ThreadActivity
import one.phobos.omnichan.activities.ViewPagerActivity
import one.phobos.omnichan.adapters.PostAdapter
import one.phobos.omnichan.databases.database
import one.phobos.omnichan.models.ChanBoardListItem
import one.phobos.omnichan.models.Filter
import one.phobos.omnichan.models.QuoteLink
import one.phobos.omnichan.models.ThreadLink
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files
import java.time.Duration

/**
 * Runs on Robolectric with native graphics so that real screens, layouts and bitmap decoding work.
 * Each test starts from the /g/ board built in setUp. Every screen a test opens is kept in live,
 * so tearDown can close them newest first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatalogThreadTest {
    /**
     * Controllers of every screen opened through open, oldest first; the last one counts as the
     * screen in front when the next is opened.
     */
    private val live = ArrayList<ActivityController<*>>()
    /**
     * Number of the "Dogs" opening post. Its thread holds the OP plus eight replies, all with
     * pictures, so in its list the reply dogPosts[i] sits at position i + 1.
     */
    private var dogs = 0L
    /**
     * Numbers of the eight Dogs replies, in the order they were added.
     */
    private val dogPosts = ArrayList<Long>()
    private var cats = 0L
    /**
     * The four Cats posts in thread order: the OP, a reply quoting the OP, a reply quoting that
     * reply, and a reply linking to dogPosts[6] in Dogs. Only the first two carry a picture.
     */
    private val catPosts = ArrayList<Long>()

    /** A post on the stand-in in 4chan's keys, with a picture unless told. */
    private fun add(board: String, thread: Long, com: String, image: Boolean = true, vararg more: Pair<String, Any>): Long {
        // Builds the post JSON from the comment under "com" plus each extra pair; add("g", 0, "x",
        // true, "sub" to "S", "time" to 5) yields {"com":"x","sub":"S","time":5}.
        val json = JsonObject().apply {
            addProperty("com", com)
            // Numbers stay JSON numbers so keys such as "time" and "unique_ips" keep their type;
            // anything else is written as its string form.
            more.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, "$v") }
        }
        // Returns the number ChanServer gives the post. Every opening post here is added with
        // thread 0, and the returned number then serves as the thread for its replies. With image
        // false, both the file name and the bytes are null.
        return ChanServer.addPost("4chan", board, thread, json.toString(), if (image) "pic.png" else null, if (image) png else null)
    }

    /** /g/: six filler threads, "Dogs" (OP + 8 replies, all with pictures) and "Cats" (quotes and a link into Dogs). */
    @Before
    fun setUp() {
        // Each test gets a new temporary server directory and a fresh database, so no hidden
        // threads, filters, saved boards or bookmarks carry over.
        ChanServer.start(Files.createTempDirectory("catalogthread").toFile())
        ChanTestData.freshDatabase()
        ChanServer.addBoard("4chan", "g", "Technology", "", true)
        // With these six fillers plus Dogs and Cats, /g/ holds eight threads, which is the catalog
        // count most tests wait for.
        repeat(6) { add("g", 0, "filler $it", true, "sub" to "Thread $it") }
        // the server counts replies and images on the opening post; the posters count is the test's
        dogs = add("g", 0, "woof", true, "sub" to "Dogs", "unique_ips" to 5)
        // Each reply number is kept so a test can point at one post, such as dogPosts[6].
        repeat(8) { dogPosts += add("g", dogs, "dog $it") }
        cats = add("g", 0, "meow", true, "sub" to "Cats", "unique_ips" to 2)
        catPosts += cats
        // The first reply quotes the OP in quotelink markup; its picture is the only reply picture
        // in Cats, which makes the footer's image count 1.
        catPosts += add("g", cats, """<a href="#p$cats" class="quotelink">&gt;&gt;$cats</a><br>nice""")
        // Quotes the first reply rather than the OP, so the OP's replies button lists only
        // catPosts[1].
        catPosts += add("g", cats, """<a href="#p${catPosts[1]}" class="quotelink">&gt;&gt;${catPosts[1]}</a> agreed""", false)
        // The href names another thread and post, which the parser turns into a ThreadLink to
        // dogPosts[6] in the Dogs thread.
        catPosts += add("g", cats, """<a href="/g/thread/$dogs#p${dogPosts[6]}" class="quotelink">&gt;&gt;&gt;/g/${dogPosts[6]}</a> look""", false)
    }

    /**
     * Closes screens newest first. Each lifecycle step is wrapped on its own, so a screen that is
     * already stopped or finished does not block closing the rest.
     */
    @After
    fun tearDown() = live.reversed().forEach { c ->
        runCatching { c.pause() }; runCatching { c.stop() }; runCatching { c.destroy() }
    }

    /**
     * The main looper is paused under Robolectric, so queued UI work only runs when the test
     * advances it; each call moves it on by 20 ms.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Polls for up to 20 s of wall time, because loading runs off the main thread and only real
     * time lets it finish.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(20)
        }
        // A few more looper steps after the condition holds let follow-up layout and adapter
        // updates settle before the assertions.
        repeat(5) { idle() }
    }

    /** Opens a screen as Android would; the one it came from goes to the back (only paused under a translucent one). */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent, stopPrevious: Boolean = true): T {
        // Fails here if the intent targets a different screen, rather than building the wrong
        // activity.
        assertEquals(cls.name, intent.component!!.className)
        // The previous screen is always paused, and it is stopped unless stopPrevious is false.
        live.lastOrNull()?.pause()?.also { if (stopPrevious) it.stop() }
        // setup() drives the new screen through create, start and resume and makes it visible; its
        // controller joins live for tearDown.
        return Robolectric.buildActivity(cls, intent).setup().also { live.add(it) }.get()
    }

    /**
     * Takes the next started intent off Robolectric's queue, so each call consumes one.
     */
    private fun next(from: Activity): Intent = shadowOf(from).nextStartedActivity

    private fun openBoard(board: String, title: String) = open(CatalogActivity::class.java,
            Intent(context, CatalogActivity::class.java).putExtra("board", board).putExtra("title", title).putExtra("chan", "4chan"))

    /**
     * Opens a /g/ thread directly, with its number as a string extra, skipping the catalog.
     */
    private fun openThread(thread: Long) = open(ThreadActivity::class.java,
            Intent(context, ThreadActivity::class.java).putExtra("board", "/g/").putExtra("chan", "4chan").putExtra("thread", "$thread"))

    /**
     * Post numbers in the adapter's current order, which reflects sorting and search.
     */
    private fun BoardActivity.numbers() = adapter.getCatalogPosts().map { it.no }

    private fun BoardActivity.row(i: Int): View {
        // Rows are bound only once they are laid out on screen, so the list is scrolled first and
        // the holder is awaited.
        catalog.scrollToPosition(i)
        waitUntil("row $i") { catalog.findViewHolderForAdapterPosition(i) != null }
        return catalog.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The text of a view that is shown; null when it is not. */
    private fun View.text(id: Int) = findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * Works in both modes, since GridLayoutManager extends LinearLayoutManager.
     */
    private fun RecyclerView.visible() = (layoutManager as LinearLayoutManager).let { it.findFirstVisibleItemPosition()..it.findLastVisibleItemPosition() }

    private fun BoardActivity.dialogPosts(): List<String> {
        // Reads the most recent dialog of the screen, which is expected to show a ListView backed
        // by a PostAdapter.
        val list = shadowOf(dialogs.last() as AlertDialog).view as ListView
        return (0 until list.adapter.count).map { (list.adapter as PostAdapter).getPost(it).no }
    }

    @Test
    fun savedBoardOpensCatalogWithoutHiddenOrFilteredThreadsSortedAndSearched() {
        // /k/ gets threads with set times and reply counts so that each sort gives a distinct
        // order, and subjects with distinct first letters so subjects() spells that order.
        ChanServer.addBoard("4chan", "k", "Weapons", "", true)
        fun post(thread: Long, time: Int, com: String, sub: String? = null, image: Boolean = false) =
                add("k", thread, com, image, "time" to time, *listOfNotNull(sub?.let { "sub" to it }).toTypedArray())
        // Hidden by its number in the database below, so it never shows.
        val hidden = post(0, 50, "hide me", "Hidden")
        // Its comment contains "Spam", which the saved filter matches, so this thread is dropped
        // as well.
        post(0, 60, "Spam inside", "Offer")
        val x = post(0, 300, "about x", "Xray", true)
        val y = post(0, 200, "a Cat picture", "Yankee")
        val z = post(0, 100, "zzz", "Zulu", true)
        // Taken with the two lines below: X has 4 replies, none with pictures, the last at 800; Z
        // has 3 replies, one picture, the last at 900; Y has 2 replies, both with pictures, the
        // last at 650. Sorting by replies gives XZY, by images YZX, by last reply ZXY, and by OP
        // time XYZ newest first and ZYX oldest first.
        repeat(3) { post(z, 700 + it * 100, "z reply", image = it == 0) }
        repeat(4) { post(x, 500 + it * 100, "x reply") }
        repeat(2) { post(y, 600 + it * 50, "y reply", image = true) }
        context.database.hideThread("4chan", "/k/", "$hidden")
        context.database.saveFilter(Filter("Spam"))
        // Saved with an empty name, so the toolbar title "/k/ - Weapons" must come from the site's
        // board title.
        context.database.insertBoard(ChanBoardListItem(0, "/k/", "", "4chan"))

        // Starts as the launcher would, then taps the saved board in the main list.
        val main = open(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        val boards = main.findViewById<RecyclerView>(R.id.board_list)
        waitUntil("saved board") { boards.findViewHolderForAdapterPosition(0) != null }
        boards.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val catalog = open(CatalogActivity::class.java, next(main))
        // First letter of each shown subject, so "YXZ" means Yankee, Xray, Zulu.
        fun subjects() = catalog.adapter.getCatalogPosts().joinToString("") { it.subject.take(1) }

        waitUntil("catalog") { catalog.adapter.itemCount > 0 }
        // Only three of the five /k/ threads remain once the hidden and the filtered ones are
        // dropped.
        assertEquals("YXZ", subjects())
        waitUntil("title") { catalog.supportActionBar?.title == "/k/ - Weapons" }

        val menu = catalog.findViewById<Toolbar>(R.id.toolbar).menu
        waitUntil("menu") { menu.findItem(R.id.sort_newest) != null }
        // Each item must both reorder the list and stay checked; the default item ends the loop
        // and restores the order first loaded.
        for ((item, order) in listOf(R.id.sort_newest to "XYZ", R.id.sort_oldest to "ZYX", R.id.sort_num_reply to "XZY",
                R.id.sort_num_image to "YZX", R.id.sort_last_reply to "ZXY", R.id.sort_default to "YXZ")) {
            menu.performIdentifierAction(item, 0)
            waitUntil("order $order") { subjects() == order }
            assertTrue(menu.findItem(item).isChecked)
        }

        // Search matches the comment "a Cat picture" and the subject "Zulu" regardless of case; an
        // empty query brings back all three threads.
        catalog.searchView.setQuery("cat", false)
        assertEquals("Y", subjects())
        catalog.searchView.setQuery("ZUL", false)
        assertEquals("Z", subjects())
        catalog.searchView.setQuery("", false)
        assertEquals("YXZ", subjects())
    }

    @Test
    fun catalogModeItemSwitchesLayoutAndPersists() {
        val list = openBoard("/g/", "Technology")
        waitUntil("catalog") { list.adapter.itemCount == 8 }
        assertFalse(list.catalog.layoutManager is GridLayoutManager)
        // List rows spell out the three Cats replies as "3 replies".
        assertEquals("3 replies", list.row(0).text(R.id.replies))
        val menu = list.findViewById<Toolbar>(R.id.toolbar).menu
        // Item 3476347 exists only in list mode. Choosing it finishes this screen and starts a new
        // catalog, so the mode reaches the next screen rather than changing in place.
        waitUntil("menu") { menu.findItem(3476347) != null }
        menu.performIdentifierAction(3476347, 0)
        assertTrue(list.isFinishing)

        val grid = open(CatalogActivity::class.java, next(list))
        waitUntil("catalog") { grid.adapter.itemCount == 8 }
        assertTrue(grid.catalog.layoutManager is GridLayoutManager)
        // Grid rows show the same three replies in the short form "3 R".
        assertEquals("3 R", grid.row(0).text(R.id.replies))
        val gridMenu = grid.findViewById<Toolbar>(R.id.toolbar).menu
        waitUntil("menu") { gridMenu.findItem(3476348) != null }
        // Grid mode offers only item 3476348, which brings a list catalog back.
        assertEquals(null, gridMenu.findItem(3476347))
        gridMenu.performIdentifierAction(3476348, 0)
        val back = open(CatalogActivity::class.java, next(grid))
        assertFalse(back.catalog.layoutManager is GridLayoutManager)
    }

    @Test
    fun siteErrorShowsThroughApiErrorEvent() {
        // /zz/ was never added to the server, so its catalog request answers 404; this reaches the
        // screen as a toast and the list stays empty.
        val catalog = openBoard("/zz/", "Nowhere")
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Loading failed: HTTP 404", ShadowToast.getTextOfLatestToast())
        assertEquals(0, catalog.adapter.itemCount)
    }

    @Test
    fun catalogCardOpensThreadWithPostsFooterAndReplyLinks() {
        val catalog = openBoard("/g/", "Technology")
        waitUntil("catalog") { catalog.adapter.itemCount == 8 }
        // Cats and Dogs lead the catalog, so row 0 is Cats.
        assertEquals(listOf("$cats", "$dogs"), catalog.numbers().take(2))
        catalog.row(0).performClick()
        val thread = open(ThreadActivity::class.java, next(catalog))
        // Waits for exactly the four Cats posts in order; the footer row is not a post, so
        // numbers() leaves it out although itemCount is 5.
        waitUntil("thread") { thread.numbers() == catPosts.map { "$it" } }
        assertEquals("/g/$cats", thread.supportActionBar?.title)
        assertEquals("meow", thread.row(0).text(R.id.post_text))
        // The OP has one reply, catPosts[1]. Row 2 has none, so its replies view is hidden and
        // text returns null.
        assertEquals("1 reply", thread.row(0).text(R.id.replies))
        assertEquals(null, thread.row(2).text(R.id.replies))
        // The parser marks a quote of the OP with "(OP)" and turns <br> into a newline.
        assertEquals(">>$cats (OP)\nnice", thread.row(1).text(R.id.post_text))
        assertEquals(">>${catPosts[1]} agreed", thread.row(2).text(R.id.post_text))
        val footer = thread.row(4)
        // The footer follows the four posts at row 4: 3 replies, 1 picture among the replies (the
        // OP's own is not counted), and the 2 posters set through unique_ips.
        assertEquals(listOf("3", "1", "2"), listOf(R.id.footerReplies, R.id.footerImages, R.id.footerPosters).map { footer.text(it) })
    }

    @Test
    fun newThreadFromAddButtonOpensBookmarkedAndShowsInDrawerAndBookmarks() {
        val catalog = openBoard("/g/", "Technology")
        waitUntil("catalog") { catalog.adapter.itemCount == 8 }
        // Scrolling to the last row moves the first shown row away from 0, so the later check can
        // tell whether a reload kept the position.
        catalog.row(7)
        val top = catalog.catalog.visible().first
        assertTrue(top > 0)
        catalog.findViewById<View>(R.id.fab).performClick()
        val compose = shadowOf(catalog).nextStartedActivityForResult
        assertEquals(PostActivity::class.java.name, compose.intent.component!!.className)
        // The add button starts PostActivity for a result, with thread "index" for a new thread.
        assertEquals("index", compose.intent.getStringExtra("thread"))

        // a post that gives no thread number reloads the catalog in place
        add("g", 0, "hello", true, "sub" to "Other")
        // An empty threadReply carries no thread number. The catalog reloads in place, now with
        // the ninth thread "Other", and keeps its first visible row.
        shadowOf(catalog).receiveResult(compose.intent, Activity.RESULT_OK, Intent().putExtra("threadReply", ""))
        waitUntil("reload") { catalog.adapter.itemCount == 9 }
        assertEquals(top, catalog.catalog.visible().first)

        // a new thread opens as such and is bookmarked with its picture
        val fresh = add("g", 0, "brand new", true, "sub" to "Fresh")
        // With a thread number, the catalog starts ThreadActivity marked as a new thread instead.
        shadowOf(catalog).receiveResult(compose.intent, Activity.RESULT_OK, Intent().putExtra("threadReply", "$fresh"))
        val opened = next(catalog)
        assertTrue(opened.getBooleanExtra("isNewThread", false))
        val thread = open(ThreadActivity::class.java, opened)
        // The bookmark is written in the background after the thread loads, so the test waits for
        // it.
        waitUntil("bookmark") { context.database.getBookmarks().isNotEmpty() }
        val bookmark = context.database.getBookmarks().single()
        assertEquals(listOf("4chan", "/g/", "$fresh", "Fresh"), listOf(bookmark.chan, bookmark.board, bookmark.thread, bookmark.subject))
        // The stored photo decodes to the 40-pixel width of the picture that every post here
        // carries.
        assertEquals(40, BitmapFactory.decodeByteArray(bookmark.photo, 0, bookmark.photo.size).width)
        // Once handled, the screen no longer reports itself as a new thread.
        assertFalse(thread.isNewThread())

        // the drawer lists it at once (BookmarkMove); its Bookmarks entry opens the bookmarks screen with it
        val nav = thread.findViewById<NavigationView>(R.id.nav_view)
        // Drawer items use the bookmark id as their menu id.
        waitUntil("drawer bookmark") { nav.menu.findItem(bookmark.id) != null }
        val item = nav.menu.findItem(bookmark.id).actionView!!
        assertEquals(listOf("Fresh", "/g/$fresh"), listOf(item.text(R.id.bookmarkText), item.text(R.id.bookmarkThread)))
        nav.menu.performIdentifierAction(R.id.nav_bookmark, 0)
        val bookmarks = open(BookmarkActivity::class.java, next(thread))
        // The bookmark list is found as the first child of the content view's first child.
        val rows = (bookmarks.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as RecyclerView
        waitUntil("bookmark row") { rows.findViewHolderForAdapterPosition(0) != null }
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("Fresh", "/g/$fresh"), listOf(row.text(R.id.bookmarkSubject), row.text(R.id.bookmarkThread)))
    }

    @Test
    fun threadQuoteRepliesCrossThreadLinkAndShare() {
        val thread = openThread(cats)
        waitUntil("thread") { thread.adapter.itemCount == 5 }

        // quote link: the quoted post alone, and tapping it closes the dialog and highlights it in the thread
        val quote = thread.row(2).findViewById<TextView>(R.id.post_text)
        // Row 2 is catPosts[2]; clicking its single QuoteLink opens a dialog holding only the
        // quoted post.
        quote.text.spans(QuoteLink::class.java).single().second.onClick(quote)
        assertEquals(listOf("${catPosts[1]}"), thread.dialogPosts())
        val dialog = thread.dialogs.last() as AlertDialog
        val list = shadowOf(dialog).view as ListView
        // Tapping the dialog row's text dismisses the dialog and marks position 1 in the thread
        // with view type 2, the highlighted row.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.post_text).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(2, thread.adapter.getItemViewType(1))

        // replies button: the posts answering the OP
        thread.row(0).findViewById<View>(R.id.replies).performClick()
        // Only catPosts[1] quotes the OP; catPosts[2] quotes catPosts[1], so it is not listed.
        assertEquals(listOf("${catPosts[1]}"), thread.dialogPosts())

        // link button: shares the post's link (4chan's thread URL has no host: hidden)
        thread.row(1).findViewById<View>(R.id.imageButton).performClick()
        // The link button starts a chooser wrapping a text intent that carries the site's URL for
        // catPosts[1].
        val share = next(thread)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("/g/thread/$cats${catPosts[1]}", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // cross-thread link: the linked thread opens scrolled to that post, highlighted
        val link = thread.row(3).findViewById<TextView>(R.id.post_text)
        // Row 3 is catPosts[3]; its ThreadLink starts the Dogs thread with board, thread and post
        // as string extras.
        link.text.spans(ThreadLink::class.java).single().second.onClick(link)
        val opened = next(thread)
        assertEquals(listOf("/g/", "$dogs", "${dogPosts[6]}"), listOf("board", "thread", "post").map { opened.getStringExtra(it) })
        val other = open(ThreadActivity::class.java, opened)
        // dogPosts[6] sits at position 7, so the 10 rows (nine posts plus the footer) must scroll
        // to show it, and it must render highlighted.
        waitUntil("linked post shown") { other.adapter.itemCount == 10 && 7 in other.catalog.visible() }
        assertEquals(2, other.adapter.getItemViewType(7))

        // a link to a thread the site no longer has: the error shows, the screen stays, nothing is bookmarked
        val gone = open(ThreadActivity::class.java, Intent(opened).putExtra("thread", "999").putExtra("post", "999"))
        // _posts becoming non-null shows that the load finished, even though it failed.
        waitUntil("error and empty thread") { ShadowToast.getTextOfLatestToast() == "Loading failed: HTTP 404" && gone._posts != null }
        assertFalse(gone.isFinishing || context.database.isBookmarked("4chan", "/g/", "999"))
    }

    @Test
    fun thumbnailOpensGalleryAtItsImageAndPageSwipeScrollsThread() {
        val thread = openThread(dogs)
        waitUntil("thread") { thread.adapter.itemCount == 10 }
        // Every Dogs post has a picture, so gallery pages line up with list rows: row 2's
        // thumbnail opens page 2, and page 8 maps to row 8.
        thread.row(2).findViewById<View>(R.id.thumbnail).performClick()
        val intent = next(thread)
        assertEquals(thread.adapter.getCatalogPosts()[2].thumbnail_string, intent.getStringExtra("filename"))
        // With stopPrevious false, the thread stays only paused under the gallery and still
        // follows its paging.
        val gallery = open(ViewPagerActivity::class.java, intent, stopPrevious = false)
        val pager = gallery.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(2, pager.currentItem)

        assertFalse(8 in thread.catalog.visible())
        pager.currentItem = 8
        waitUntil("list follows the gallery") { 8 in thread.catalog.visible() }
    }

    @Test
    fun adWrapperPassesRowsAndPositionsThrough() {
        val catalog = openBoard("/g/", "Technology")
        waitUntil("catalog") { catalog.adapter.itemCount == 8 }
        // The catalog list is wrapped in MoPubRecyclerAdapter. A count of 8, equal to the inner
        // adapter's, means no extra rows were inserted, and each shown row must map to the same
        // inner position.
        val wrapper = catalog.catalog.adapter as MoPubRecyclerAdapter
        assertEquals(8, wrapper.itemCount)
        for (i in catalog.catalog.visible()) {
            assertEquals(catalog.numbers()[i], catalog.row(i).text(R.id.no))
            assertEquals(i, catalog.toAdapterPosition(i))
        }
        catalog.row(1).performClick()
        // Row 1 is Dogs, so the click must reach the right post through the wrapper.
        assertEquals("$dogs", next(catalog).getStringExtra("thread"))
        catalog.searchView.setQuery("Thread 2", false)
        // A search narrowing the catalog to one thread must show up in the wrapper's count and its
        // first row.
        waitUntil("narrowed rows") { wrapper.itemCount == 1 && catalog.row(0).text(R.id.subject) == "Thread 2" }
    }
}
