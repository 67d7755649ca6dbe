/*
 * Subclasses choose the mode through isCatalog, the layout through viewType and the source of
 * posts through getPosts. onCreate reads the chan, board and thread from the intent, builds the
 * list, and then starts one of three first loads. EventBus events are handled only between onStart
 * and onStop. The gallery receiver is registered by subclasses and unregistered here in onDestroy.
 * toAdapterPosition and toPostIndex translate between list rows and indexes into the adapter's
 * posts, so a subclass that adds rows in createAdapter can override both.
 */
package one.phobos.omnichan.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import one.phobos.omnichan.LinkHelper
import one.phobos.omnichan.R
import one.phobos.omnichan.adapters.PostAdapter
import one.phobos.omnichan.adapters.PostAdapter2
import one.phobos.omnichan.api.ChanApi
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.api.ChanRegistry
import one.phobos.omnichan.databases.database
import one.phobos.omnichan.events.ApiErrorEvent
import one.phobos.omnichan.events.BookmarkMove
import one.phobos.omnichan.events.PostLinkClickEvent
import one.phobos.omnichan.events.PostNumberEvent
import one.phobos.omnichan.events.PostReference
import one.phobos.omnichan.models.Post
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * A board's catalog (isCatalog) or one thread: the posts are loaded off the main thread into a
 * PostAdapter2 shown in the "catalog" list, and the clicks its rows post on the EventBus are
 * answered here.
 */
abstract class BoardActivity : FilterableActivity() {

    /**
     * Chooses catalog or thread behaviour: the grid option, the sort menu, restoring the scroll
     * position and which number the gallery and share link use as the thread id.
     */
    abstract val isCatalog: Boolean
    abstract val adUnitId: String
    /**
     * The activity layout; it needs drawer_layout, nav_view, toolbar, catalog and fab.
     */
    abstract val viewType: Int

    /**
     * ThreadActivity implements this with a network fetch that blocks, so it belongs off the main
     * thread.
     */
    abstract fun getPosts(): ArrayList<Post>

    /**
     * Set from the intent in onCreate, before any other member that reads them is used.
     */
    lateinit var chan: ChanEnum
    lateinit var chanApi: ChanApi
    lateinit var boardName: String
    var boardTitle = ""
    /**
     * Left empty in the catalog, where each post stands for its own thread.
     */
    var threadId = ""
    /**
     * Numbers of the user's own posts here.
     */
    var catalogPosts: List<String> = listOf()
    /**
     * The last full list shown, before any search filtering.
     */
    var _posts: ArrayList<Post>? = null
    /**
     * Both lateinit fields are assigned in onCreate, and the receiver touches catalog, so a
     * subclass must register the receiver only after super.onCreate.
     */
    lateinit var adapter: PostAdapter2
    lateinit var catalog: RecyclerView
    /**
     * Reply and quote dialogs still open.
     */
    val dialogs = ArrayList<DialogInterface>()

    // Scrolls to the post the gallery swiped to; registered by the subclasses
    val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The gallery sends a post index, which is mapped to a list row; a broadcast without
            // the extra scrolls to row 0.
            catalog.scrollToPosition(toAdapterPosition(intent.getIntExtra("position", 0)))
        }
    }

    /**
     * By default the PostAdapter2 is shown directly; a subclass can wrap it and return the
     * wrapper.
     */
    open fun createAdapter(adapter: PostAdapter2): RecyclerView.Adapter<RecyclerView.ViewHolder> = adapter

    /**
     * Identity here; an override must stay the inverse of toPostIndex so that clicks and scrolls
     * land on the same post.
     */
    open fun toAdapterPosition(position: Int) = position

    open fun toPostIndex(position: Int) = position

    /**
     * The flag lives in the activity's own intent, so a value set through the setter below is what
     * later reads return.
     */
    fun isNewThread() = intent.getBooleanExtra("isNewThread", false)

    fun isNewThread(value: Boolean) {
        intent.putExtra("isNewThread", value)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chan = ChanEnum.fromName(intent.getStringExtra("chan") ?: "")
        chanApi = ChanRegistry.forChan(chan)
        // Board names carry their slashes, for example "/g/", and the URL builders depend on that
        // format.
        boardName = intent.getStringExtra("board") ?: "/g/"
        boardTitle = intent.getStringExtra("title") ?: ""
        threadId = intent.getStringExtra("thread") ?: ""
        // The layout has to be set before the findViewById calls below can find anything.
        setContentView(viewType)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        setupBookmarkClearButton()

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The adapter is told to show ads unless the "is_ad_free" preference is true.
        adapter = PostAdapter2(isCatalog, boardName, chan, !prefs.getBoolean("is_ad_free", false))
        catalog = findViewById(R.id.catalog)
        // Catalog mode shows the threads as a grid of small cards
        catalog.layoutManager = if (isCatalog && prefs.getBoolean("catalog_mode", false)) GridLayoutManager(this, 3) else LinearLayoutManager(this)
        // The list shows whatever createAdapter returns, while this class keeps using the
        // unwrapped PostAdapter2 for its data.
        catalog.adapter = createAdapter(adapter)

        // The first check wins: a thread just created reloads from row 0, a "post" extra scrolls
        // to that post, and otherwise the posts are loaded on a background thread while the main
        // coroutine waits in await.
        GlobalScope.launch(Dispatchers.Main) {
            val post = intent.getStringExtra("post")
            if (isNewThread()) {
                ReloadCatalogCoroutine(this@BoardActivity, 0)()
            } else if (post != null) {
                ScrollToPostCoroutine(this@BoardActivity, post)()
            } else {
                showCatalogPosts(bg { LoadPostsTask(this@BoardActivity)() }.await(), reload = true)
            }
        }
    }

    /**
     * reload is true for the first showing, when a thread goes back to where it was last left.
     */
    fun showCatalogPosts(posts: ArrayList<Post>, reload: Boolean) {
        // The full list is kept before any filtering so a search can be undone.
        _posts = posts
        adapter.clearPosts()
        adapter.addPosts(posts)
        // Only a thread view jumps back to its saved position, which ThreadActivity stores in
        // onStop.
        if (reload && !isCatalog) {
            catalog.scrollToPosition(database.getThreadLastPosition(chan.title, boardName, threadId))
        }
    }

    fun bookmarkPost(post: Post) {
        // The check stops the same thread from being bookmarked twice.
        if (!database.isBookmarked(chan.title, boardName, threadId)) {
            database.addBookmarkFromPost(chan, boardName, threadId, post, this)
        }
    }

    fun reload() {
        GlobalScope.launch(Dispatchers.Main) {
            // The cast also works in grid mode because GridLayoutManager is a LinearLayoutManager,
            // so the reload keeps the first visible row.
            ReloadCatalogCoroutine(this@BoardActivity, (catalog.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Only the catalog gets the sort menu; returning true still lets a thread view's options
        // menu be shown.
        if (isCatalog) {
            menuInflater.inflate(R.menu.menu_board, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Each sort item becomes a stored order name, for example sort_newest gives "newest" under
        // "catalog_order", and the catalog is then reloaded. Any other item returns straight to
        // the superclass from inside the when.
        val order = when (item?.itemId) {
            R.id.sort_num_image -> "image_count"
            R.id.sort_last_reply -> "last_reply"
            R.id.sort_newest -> "newest"
            R.id.sort_oldest -> "oldest"
            R.id.sort_num_reply -> "reply_count"
            R.id.sort_default -> "bump_order"
            else -> return super.onOptionsItemSelected(item)
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("catalog_order", order).apply()
        item?.isChecked = true
        reload()
        return true
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts only while the screen is visible, so events posted while it is
        // stopped are not received here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    fun showGallery(post: Post, filename: String) {
        // The gallery gets the photos of every post in the adapter. In the catalog the clicked
        // post's number serves as the thread id and its subject as the title; in a thread the
        // first post's subject is the title.
        startActivity(Intent(this, ViewPagerActivity::class.java)
                .putParcelableArrayListExtra("photoInfo", ArrayList(adapter.getPhotoInfos()))
                .putExtra("filename", filename)
                .putExtra("isCatalog", isCatalog)
                .putExtra("site", chan.title)
                .putExtra("board", boardName)
                .putExtra("threadID", if (isCatalog) post.no else threadId)
                .putExtra("threadName", if (isCatalog) post.subject else adapter.getCatalogPosts()[0].subject))
    }

    fun showPosts(posts: List<Post>, highlightNumber: String, highlighted: Boolean) {
        val list = ListView(this)
        list.adapter = PostAdapter(posts, !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_ad_free", false),
                highlightNumber, highlighted, arrayOf(chan.title, boardName, threadId, adapter.getCatalogPosts()[0].subject))
        // Each dialog is kept so a later jump to a post can close it.
        dialogs.add(alert { customView = list }.show())
    }

    @Subscribe
    fun onPostLinkClickEvent(event: PostLinkClickEvent) {
        val view = event.view
        // A click from a row finds its post through the row's list position; an event without a
        // view must carry its post, or the !! throws.
        val post = if (view != null) adapter.getCatalogPosts()[toPostIndex(catalog.getChildAdapterPosition(view))] else event.post!!
        when (event.type) {
            // In a thread view a click on a post's body link does nothing.
            PostLinkClickEvent.TYPE_POST -> if (isCatalog) {
                startActivity<ThreadActivity>("board" to boardName, "chan" to chan.title, "thread" to post.no)
            }
            PostLinkClickEvent.TYPE_IMAGE -> showGallery(post, post.thumbnail_string)
            PostLinkClickEvent.TYPE_QUOTE -> showGallery(post, post.extra_files.orEmpty()[event.fileIndex].thumbnail_string)
            // Shows the posts whose numbers are in the clicked post's replies, with the clicked
            // post's number passed as the highlight but not marked as highlighted.
            PostLinkClickEvent.TYPE_REPLY -> showPosts(adapter.getCatalogPosts().filter { post.postreplies.contains(it.no) }, post.no, false)
            // Shows only the post the link points to, highlighted.
            PostLinkClickEvent.TYPE_ACTION -> showPosts(adapter.getCatalogPosts().filter { it.no == event.linkClicked }, event.linkClicked, true)
            PostLinkClickEvent.TYPE_LINK -> startActivity(LinkHelper.createShareIntent(
                    chanApi.getThreadUrl(boardName, if (isCatalog) post.no else threadId, post.no)))
        }
    }

    @Subscribe
    fun onPostNumberEvent(event: PostNumberEvent) {
        // Open reply dialogs are closed first so the list under them is visible after the jump.
        dialogs.forEach { it.dismiss() }
        dialogs.clear()
        // A number not in the list gives -1, which is passed on to the highlight and the scroll
        // unchanged.
        val index = adapter.getCatalogPosts().indexOfFirst { it.no == event.postNum }
        adapter.setHighlightedIndex(index)
        adapter.notifyDataSetChanged()
        catalog.scrollToPosition(toAdapterPosition(index))
    }

    @Subscribe
    fun onPostReference(event: PostReference) {
        // The event's board has no slashes, so they are added to match the boardName format.
        startActivity<ThreadActivity>("board" to "/" + event.board + "/", "chan" to chan.title,
                "thread" to event.thread, "post" to event.post)
    }

    /**
     * These two handlers run on the main thread because they touch the UI and their events can
     * come from background loads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBookmarkMove(event: BookmarkMove) {
        refreshBookmarkMenu()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onApiErrorEvent(event: ApiErrorEvent) {
        // A code of -1 means the host could not be resolved; any other value is the HTTP status of
        // the failed request.
        toast(if (event.code == -1) "Could not connect, check your connection" else "Loading failed: HTTP ${event.code}")
    }
}
