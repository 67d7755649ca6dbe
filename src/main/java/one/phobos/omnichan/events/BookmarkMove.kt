package one.phobos.omnichan.events

import one.phobos.omnichan.models.BookmarkPost

/**
 * Indices of a bookmark move; post is only set when the row is known.
 */
class BookmarkMove(
		val fromIndex: Int,
		val toIndex: Int,
		val post: BookmarkPost? = null) {

	companion object {
		val MODE_REORDER: Int = 0
		val MODE_REMOVE: Int  = 1
	}
}
