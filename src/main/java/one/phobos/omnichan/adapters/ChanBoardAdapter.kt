/*
 * A RecyclerView adapter that shows a list of boards in either a compact or a full row layout.
 * Each row can be dragged by its handle through the shared ItemTouchHelper, and tapping a row
 * opens the catalog for that board. The add, move, remove and sort methods change chanBoards and
 * then send the matching change notice.
 */
package one.phobos.omnichan.adapters

import android.support.v4.view.MotionEventCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.util.Collections

import one.phobos.omnichan.R
import one.phobos.omnichan.activities.CatalogActivity
import one.phobos.omnichan.models.ChanBoardListItem

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onTouch
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.imageResource

/**
 * chanBoards is the list the adapter shows. compact chooses both the row layout and which branch
 * bind takes.
 */
class BoardListAdapter(
	var chanBoards: ArrayList<ChanBoardListItem>,
	val touchHelper: ItemTouchHelper,
	val compact: Boolean
) : RecyclerView.Adapter<BoardListAdapter.ChanBoardViewHolder>(), AnkoLogger {
	inner class ChanBoardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AnkoLogger {
		fun bind(chanBoard: ChanBoardListItem) = with(itemView) {
			// Compact rows put the item's string form into a single text view. Full rows put board
			// and title into separate views.
			if (compact) {
				itemView.findViewById<TextView>(R.id.boardName).text = chanBoard.toString()
			} else {
				itemView.findViewById<TextView>(R.id.boardName).text = chanBoard.board
				itemView.findViewById<TextView>(R.id.boardDescription).text = chanBoard.title
			}

			itemView.findViewById<ImageView>(R.id.favicon).imageResource = chanBoard.favicon

			// Pressing the handle starts dragging the row
			itemView.findViewById<ImageView>(R.id.handle).onTouch { _, event ->
				if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) touchHelper.startDrag(this@ChanBoardViewHolder)
			}

			// The catalog screen gets the board, title and chan of this row as extras.
			itemView.onClick {
				itemView.context.startActivity<CatalogActivity>(
					"board" to chanBoard.board,
					"title" to chanBoard.title,
					"chan" to chanBoard.chan
				)
			}

			return@with
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChanBoardViewHolder {
		// The flag is read again in bind, so the inflated layout and the views bind looks up
		// always belong to the same mode.
		val layout = if (compact) R.layout.item_board_compact else R.layout.item_board

		return ChanBoardViewHolder(
			LayoutInflater.from(parent.context).inflate(layout, parent, false)
		)
	}

	override fun onBindViewHolder(holder: ChanBoardViewHolder, position: Int) {
		val board = chanBoards[position]

		holder.bind(board)
	}

	fun moveItem(from: Int, to: Int) {
		// Adjacent swaps shift the rows in between. For example, moving from 1 to 3 swaps (1,2)
		// then (2,3), so the item ends at 3 and items 2 and 3 move up one place.
		if (from < to) for (i in from..(to - 1)) Collections.swap(chanBoards, i, i + 1)
		else for (i in from downTo (to + 1)) Collections.swap(chanBoards, i, i - 1)

		notifyItemMoved(from, to)
	}

	fun addBoard(newBoard: ChanBoardListItem) {
		chanBoards.add(newBoard)
		// The new item is appended, so after the add its index is size minus one.
		notifyItemInserted(chanBoards.size - 1)
	}

	fun addBoards(newBoards: List<ChanBoardListItem>) {
		chanBoards.addAll(newBoards)
		notifyDataSetChanged()
	}

	override fun getItemCount(): Int = chanBoards.size

	/**
	 * A null position returns null and leaves the list unchanged. Otherwise apply returns the item
	 * read before it is removed.
	 */
	fun removeBoard(position: Int?): ChanBoardListItem? = if (position == null) null else chanBoards[position].apply {
		chanBoards.removeAt(position)
		notifyDataSetChanged()
	}

	fun sortBoards() {
		if (chanBoards.size > 1) {
			// Boards are ordered by board and then by chan. chanBoards is replaced by the new
			// sorted list. Lists with zero or one item are left as they are.
			chanBoards = chanBoards.sortedWith(
				compareBy(
					ChanBoardListItem::board,
					ChanBoardListItem::chan
				)
			).toMutableList() as ArrayList<ChanBoardListItem>
			notifyDataSetChanged()
		}
	}
}
