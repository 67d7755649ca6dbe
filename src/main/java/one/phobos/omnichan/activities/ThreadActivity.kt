/*
 * Sets the thread-specific layout and fetch on top of BoardActivity and adds the reply button. A
 * finished reply comes back through onActivityResult and reloads the thread at the new post. The
 * scroll position saved in onStop is what BoardActivity restores on the next first load.
 */
package one.phobos.omnichan.activities

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import one.phobos.omnichan.R
import one.phobos.omnichan.databases.database
import one.phobos.omnichan.models.Post
import org.jetbrains.anko.startActivityForResult

/**
 * One thread's posts. Opened with "board", "chan" and "thread"; "isNewThread" bookmarks a thread
 * just made, "post" scrolls to that post.
 */
class ThreadActivity : CatalogAdActivity() {
    override val isCatalog = false
    override val adUnitId = ""
    override val viewType = R.layout.activity_thread

    /**
     * Fetches the whole thread over the network and copies it into an ArrayList, as getPosts
     * requires.
     */
    override fun getPosts(): ArrayList<Post> = ArrayList(chanApi.getThread(boardName, threadId, this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = boardName + threadId

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // Request code 1 is matched in onActivityResult below.
            startActivityForResult<PostActivity>(1,
                    "replyMode" to PostActivity.REPLY_TO_THREAD,
                    "thread" to threadId,
                    "board" to boardName,
                    "chan" to chan.title)
        }

        // Listens for gallery swipe events sent on the "gallery-swipe-event-thread" action.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("gallery-swipe-event-thread"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A finished reply reloads the thread and scrolls to the new post
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            GlobalScope.launch(Dispatchers.Main) {
                // A site that returns no number gives "" here, and that empty value is still
                // passed to the scroll.
                ScrollToPostCoroutine(this@ThreadActivity, data?.getStringExtra("threadReply") ?: "")()
            }
        }
    }

    override fun onStop() {
        // The first visible row is stored per chan, board and thread for showCatalogPosts to
        // scroll back to.
        database.saveThreadLastPosition(chan.title, boardName, threadId,
                (catalog.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        super.onStop()
    }
}
