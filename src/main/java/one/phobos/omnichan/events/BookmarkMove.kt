package one.phobos.omnichan.events

import one.phobos.omnichan.models.BookmarkPost

/**
 * A bookmark added (MODE_REORDER) or removed (MODE_REMOVE), by its row id; post is only set when
 * the row is known.
 */
class BookmarkMove(
		val mode: Int,
		val bookmarkId: Int,
		val post: BookmarkPost? = null) {

	companion object {
		val MODE_REORDER: Int = 0
		val MODE_REMOVE: Int  = 1
	}
}
