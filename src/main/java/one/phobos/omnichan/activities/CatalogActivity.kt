/*
 * Builds and shows a board's catalog of threads on top of CatalogAdActivity, which supplies chan,
 * chanApi, boardName, adapter, _posts and reload. getPosts fetches the catalog, drops threads
 * hidden in the local database and posts matching any stored regex filter, then orders what is
 * left by the "catalog_order" preference using the nested comparators. The search box narrows the
 * already loaded _posts in the adapter without fetching again. The options menu checks the current
 * sort item and toggles the "catalog_mode" preference, then restarts the activity with its own
 * intent. The FAB opens PostActivity, and its result either opens the new thread or reloads.
 */
package one.phobos.omnichan.activities

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.MenuItemCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.SearchView
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import one.phobos.omnichan.R
import one.phobos.omnichan.databases.getDatabase
import one.phobos.omnichan.models.Post
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class CatalogActivity : CatalogAdActivity(), SearchView.OnQueryTextListener, AnkoLogger {
    override val isCatalog = true
    override val adUnitId = "fef3e2ef7a1b4b5d82978a07d4ea165a"
    override val viewType = R.layout.activity_catalog
    /**
     * Ids of the menu items added at runtime in onCreateOptionsMenu; onOptionsItemSelected matches
     * on them, so they must not clash with other item ids in the menu.
     */
    private val enableCatalogItemId = 3476347
    private val disableCatalogItemId = 3476348
    /**
     * Assigned only in onCreateOptionsMenu; onBackPressed reads it, and a lateinit read before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var searchView: SearchView


    override fun getPosts(): ArrayList<Post> {
        // Hidden thread numbers are stored per chan title and board; a catalog post is dropped
        // when its no is in this set.
        val hiddenPosts= getDatabase(this).getHiddenThreads(chan.title, boardName)

        val posts = chanApi.getCatalog(boardName, this)
                .filter { !hiddenPosts.contains(it.no) }

        val filteredPosts = applyFilters(posts)

       // An empty result returns a fresh list before the preference is read.
       if (filteredPosts.isEmpty())
            return ArrayList()

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val sortMode = sharedPref.getString("catalog_order", "bump_order")

        // sortedWith is stable, so posts with equal keys keep the catalog's bump order, e.g.
        // replies 5, 12, 5 under "reply_count" become 12, 5, 5 with the two 5s in their original
        // order.
        when (sortMode) {
            "image_count" -> return ArrayList(filteredPosts.sortedWith(ImageCountDescendingComparator()))
            "last_reply" -> return ArrayList(filteredPosts.sortedWith(LastModifiedDescendingComparator()))
            "newest" -> return ArrayList(filteredPosts.sortedWith(TimeDescendingComparator()))
            "oldest" -> return ArrayList(filteredPosts.sortedWith(TimeAscendingComparator()))
            "reply_count" -> return ArrayList(filteredPosts.sortedWith(ReplyCountDescendingComparator()))
            "bump_order" -> return ArrayList(filteredPosts)
        }

        // Any unrecognised preference value falls through to bump order, the order the API
        // returned.
        return ArrayList(filteredPosts) // Return bump order

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = boardName + " - " + boardTitle
        // An empty title is fetched in the background, and the action bar is updated when it
        // arrives.
        if (boardTitle == "") {
            updateBoardTitle()
        }

        // fab
        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener {
            // Request code 1 ties this launch to the branch in onActivityResult.
            startActivityForResult<PostActivity>(1,
                    "replyMode" to PostActivity.REPLY_TO_THREAD,
                    "thread" to "index",
                    "board" to boardName,
                    "chan" to chan.title)
        }

        // The receiver is inherited and listens only for local broadcasts with this catalog
        // action.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("gallery-swipe-event-catalog"))
    }

    fun updateBoardTitle() {
        bg {

            // Slashes are stripped before the lookup, e.g. "/g/" becomes "g"; a null title is
            // stored as an empty string, so the bar then reads "/g/ - ".
            val boardTitle = chanApi.getBoardTitle(boardName.replace("/", ""))

            this@CatalogActivity.boardTitle = boardTitle ?: ""
            // The action bar may only be changed on the UI thread
            runOnUiThread {
                supportActionBar?.title = boardName + " - " + this@CatalogActivity.boardTitle
            }
        }
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // PostActivity returns a thread id under "threadReply"; a non-empty id opens that
                // thread flagged as new, and an empty one reloads the catalog.
                val threadId = data?.getStringExtra("threadReply")

                if (threadId != "") {
                    startActivity<ThreadActivity>("board" to boardName, "chan" to chan.title, "thread" to threadId!!, "isNewThread" to true)
                }else{
                    reload()
                }
            }
        }
    }


    // Filters the shown posts by the search text
    override fun onQueryTextChange(newText: String?): Boolean {
        // Copying the property to a local lets the null check smart-cast for the whole block.
        val posts = _posts
        if (posts  != null) {
            // A null or empty query restores the full loaded list.
            if (newText == null || newText.isEmpty()) {
                adapter.clearPosts()
                adapter.addPosts(posts)
            } else {
                // Matches subject or formatted comment, ignoring case, e.g. "cat" matches a
                // subject "Cats".
                val filteredPosts = posts.filter { (it.subject.contains(newText, ignoreCase = true)) || (it.formattedComment.contains(newText, ignoreCase = true)) }
                adapter.clearPosts()
                adapter.addPosts(ArrayList(filteredPosts))
            }
        }
        // Returning true marks the change as handled.
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The base call comes first so that the menu holds searchButton before it is looked up.
        super.onCreateOptionsMenu(menu)
        searchView = MenuItemCompat.getActionView(menu?.findItem(R.id.searchButton)) as SearchView
        searchView.setOnQueryTextListener(this)

        // Select the current sort order
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val sortMode = sharedPref.getString("catalog_order", "bump_order")

        // Unknown values map to the default item, the same fallback getPosts uses for bump order.
        val menuItemId =

                when(sortMode) {
                    "image_count" -> R.id.sort_num_image
                    "last_reply" -> R.id.sort_last_reply
                    "newest" -> R.id.sort_newest
                    "oldest" -> R.id.sort_oldest
                    "reply_count" -> R.id.sort_num_reply

                    "bump_order" -> R.id.sort_default
                    else -> R.id.sort_default
                }


        menu?.findItem(menuItemId)?.isChecked = true

        val isCatalogModeEnabled = sharedPref.getBoolean("catalog_mode", false)

        // Only one toggle item is added, labelled with the mode it switches to.
        if (isCatalogModeEnabled) {
            menu?.add(0, disableCatalogItemId, 0, "Board mode")
        } else {
            menu?.add(0, enableCatalogItemId, 0, "Catalog mode")
        }


        return true
    }

    override fun onBackPressed() {
        // Back leaves normally when the search view is collapsed or the drawer is open; otherwise
        // it only collapses the search view.
        if ((searchView.isIconified)  || findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            super.onBackPressed()
        }else {
            searchView.isIconified = true
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        info("Option clicked!!!")
        val selectedId = item?.itemId

        when (selectedId) {
            enableCatalogItemId -> {
                info("About to enable catalog mode")
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
                val editor = sharedPref.edit()
                editor.putBoolean("catalog_mode", true)
                // apply updates the in-memory preferences at once, so the restarted activity reads
                // the new value even before the disk write ends.
                editor.apply()

                // Finishing and restarting with the same intent recreates the screen under the new
                // mode.
                finish()
                startActivity(intent)
            }
            disableCatalogItemId -> {
                info("About to disable catalog mode")
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
                val editor = sharedPref.edit()
                editor.putBoolean("catalog_mode", false)
                editor.apply()

                finish()
                startActivity(intent)
            }
        }

        // Both toggle branches still pass the item on to the base handler.
        return super.onOptionsItemSelected(item)
    }
    class TimeAscendingComparator : Comparator<Post> {
        override fun compare(lhs: Post, rhs: Post): Int {
            return lhs.time.compareTo(rhs.time)
        }
    }
    class TimeDescendingComparator : Comparator<Post> {
        override fun compare(lhs: Post, rhs: Post): Int {
            return rhs.time.compareTo(lhs.time)
        }
    }

    class ImageCountDescendingComparator : Comparator<Post> {
        override fun compare(lhs: Post, rhs: Post): Int {
            // The key is the larger of images and omitted_images, e.g. (3, 10) ranks above (7, 2)
            // because 10 > 7.
            val postLeft = Math.max(lhs.images, lhs.omitted_images)
            val postRight = Math.max(rhs.images, rhs.omitted_images)
            return postRight.compareTo(postLeft)
        }
    }

    class ReplyCountDescendingComparator : Comparator<Post> {
        override fun compare(lhs: Post, rhs: Post): Int {
            return rhs.replies.compareTo(lhs.replies) // Return reversed order
        }
    }

    class LastModifiedDescendingComparator : Comparator<Post> {
        override fun compare(lhs: Post, rhs: Post): Int {
            return rhs.last_modified.compareTo(lhs.last_modified) // Return reversed order
        }
    }

    /**
     * Returns true on the first regex found anywhere in subject or raw comment; an empty list
     * yields false.
     */
    fun matchesFilter(post: Post, filters: List<Regex>): Boolean {
        filters.forEach {
            if (it.containsMatchIn(post.subject) || it.containsMatchIn(post.comment)) {
                return true
            }
        }

        return false
    }

    fun applyFilters(posts: List<Post>): List<Post> {
        val filters = getDatabase(this).getFilters().map { it.filterRegex }
        // With no filters the input list itself is returned without a copy.
        if (filters.size > 0) {
            val passed = ArrayList<Post>()
            // The && short-circuits, so add runs only for posts that match no filter; the boolean
            // result is discarded.
            posts.forEach { !matchesFilter(it, filters) && passed.add(it) }
            return passed
        }

        return posts
    }
}
