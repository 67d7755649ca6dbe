/*
 * Lists stored bookmarks for reordering and deletion. onCreate reads them once from the database
 * into a list handed to the adapter; drags reorder through the adapter and set dirty, while swipes
 * remove from that list and the database at once. New positions are written back in onStop only
 * when dirty. Bookmark clicks arrive over EventBus between onStart and onStop and open the thread
 * in ThreadActivity.
 */
package one.phobos.omnichan.activities

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuItem
import one.phobos.omnichan.adapters.BookmarkAdapter
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.databases.getDatabase
import one.phobos.omnichan.events.BookmarkClickEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.startActivity

class BookmarkActivity : ThemedActivity(), AnkoLogger {

	/**
	 * Set by drags so onStop persists the order only when it changed.
	 */
	private var dirty: Boolean = false
	private var adapter: BookmarkAdapter? = null
	private val clearAllMenuId: Int = 1122

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menu?.add(Menu.NONE, clearAllMenuId, Menu.NONE, "Clear All")
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == clearAllMenuId) {
			// Wipes every bookmark and closes the screen rather than refreshing the list.
			getDatabase(this).clearBookmarks()
			finish()
			return true
		} else if (item.itemId == android.R.id.home) {
			onBackPressed()
			return true
		}

		return super.onOptionsItemSelected(item)
	}

	fun setDirty(value: Boolean) {
		this.dirty = value
	}

	fun getAdapter(): BookmarkAdapter? {
		return this.adapter
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val bookmarks = ArrayList(getDatabase(this).getBookmarks())
		// Vertical drags reorder; a left swipe deletes.
		val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
				ItemTouchHelper.UP or ItemTouchHelper.DOWN,
				ItemTouchHelper.LEFT) {

			override fun onMove(
					recyclerView: RecyclerView?,
					viewHolder: RecyclerView.ViewHolder?,
					target: RecyclerView.ViewHolder?
			): Boolean {
				// A missing holder counts as position 0.
				val fromPosition = viewHolder?.adapterPosition ?: 0
				val toPosition = target?.adapterPosition ?: 0

				// An unchanged position neither moves nor marks dirty.
				if (fromPosition == toPosition) {
					return false
				}

				(recyclerView?.adapter as? BookmarkAdapter)?.moveItem(fromPosition, toPosition)
				setDirty(true)

				return true
			}

			override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
				val position = viewHolder?.adapterPosition
				info(bookmarks[position!!])
				val post = bookmarks.removeAt(position)
				// Deletes by chan, board and thread, not by list position.
				getDatabase(this@BookmarkActivity)
						.removeBookmarks(ChanEnum.fromName(post.chan), post.board, post.thread)
				getAdapter()!!.notifyItemRemoved(position)
			}
		})

		adapter = BookmarkAdapter(bookmarks, itemTouchHelper)

		val ui = CatalogListUi(adapter!!)
		ui.setContentView(this)
		itemTouchHelper.attachToRecyclerView(ui.recyclerView!!)

		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.title = "Bookmarked Threads"
		supportActionBar?.subtitle = "Manage & Rearrange Bookmarks"
	}

	override fun onStart() {
		super.onStart()
		// Clicks are only handled while the activity is started.
		EventBus.getDefault().register(this)
	}

	override fun onStop() {
		EventBus.getDefault().unregister(this)
		// Each bookmark's list index becomes its stored position, so the third row is saved as 2.
		if (dirty) {
			adapter?.bookmarks?.forEachIndexed { i, post ->
				getDatabase(this).updateBookmarkPosition(post, i)
			}
			dirty = false
		}
		super.onStop()
	}

	@Subscribe fun onBookmarkClickEvent(event: BookmarkClickEvent) {
		val post = event.bookmark
		startActivity<ThreadActivity>(
				"board" to post.board,
				"thread" to post.thread,
				"chan" to post.chan)

		// Closing here keeps back from the thread off this list.
		finish()
	}
}
