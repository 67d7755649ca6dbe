/*
 * Shows bookmarked posts in a RecyclerView, one row each with an optional subject, the comment, a
 * board-plus-thread label, a relative time and a thumbnail. Rows are reordered by dragging.
 * Touching a row's handle starts a drag on the shared ItemTouchHelper, and moveItem then shifts
 * the backing list and notifies the move. Tapping a row posts a BookmarkClickEvent for that
 * bookmark on the default EventBus.
 */
package one.phobos.omnichan.adapters

import android.preference.PreferenceManager
import android.support.v4.view.MotionEventCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.row_bookmark.view.*
import one.phobos.omnichan.R
import one.phobos.omnichan.events.BookmarkClickEvent
import one.phobos.omnichan.models.BookmarkPost
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onTouch
import java.util.Collections

/**
 * moveItem reorders bookmarks in place, so any holder of the same ArrayList sees the new order.
 */
class BookmarkAdapter(val bookmarks: ArrayList<BookmarkPost>, val touchHelper: ItemTouchHelper) : RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>(), AnkoLogger {

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        holder.bind(bookmarks[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        return BookmarkViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_bookmark, parent, false))
    }

    /**
     * Adjacent swaps carry the item step by step while keeping the others in order; from 1 to 3
     * swaps (1,2) then (2,3), so the old items at 2 and 3 end up at 1 and 2. Equal positions make
     * an empty range, so nothing is swapped but the move is still notified.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition..toPosition - 1) {
                Collections.swap(bookmarks, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(bookmarks, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun getItemCount(): Int {
        return bookmarks.size
    }

    inner class BookmarkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AnkoLogger {

        fun bind(bookmark: BookmarkPost) {
            // Visibility is set in both branches because holders are recycled, and GONE keeps an
            // empty subject from taking space.
            if (bookmark.subject != "") {
                itemView.bookmarkSubject.visibility = View.VISIBLE
                itemView.bookmarkSubject.text = bookmark.subject
            } else {
                itemView.bookmarkSubject.visibility = View.GONE
            }
            itemView.bookmarkComment.text = bookmark.comment
            itemView.bookmarkThread.text = bookmark.board + bookmark.thread
            // Time is multiplied by 1000 because getRelativeTimeSpanString takes epoch
            // milliseconds, so bookmark.time is treated as seconds.
            itemView.bookmarkTime.text = DateUtils.getRelativeTimeSpanString(bookmark.time * 1000)
            // The preference is read on every bind, so a change applies as rows rebind; when set,
            // a placeholder drawable replaces the real thumbnail.
            val sfwMode = PreferenceManager.getDefaultSharedPreferences(itemView.context).getBoolean("sfw_mode_preference", false)
            if (sfwMode) {
                Glide.with(itemView.context).load(R.drawable.image_hidden).into(itemView.bookmarkThumbnail)
            } else {
                Glide.with(itemView.context).asBitmap().load(bookmark.photo).into(itemView.bookmarkThumbnail)
            }
            // Pressing the handle starts dragging this row
            itemView.findViewById<ImageView>(R.id.handle).onTouch { _, motionEvent ->
                if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                    // Only ACTION_DOWN starts the drag, so later move events in the same gesture
                    // do not restart it.
                    touchHelper.startDrag(this@BookmarkViewHolder)
                }
            }
            // Listeners are reassigned on each bind, so a recycled holder posts the bookmark it
            // currently shows.
            itemView.onClick {
                EventBus.getDefault().post(BookmarkClickEvent(bookmark))
            }
        }
    }

}
