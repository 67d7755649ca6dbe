package one.phobos.omnichan.events

import android.view.View
import one.phobos.omnichan.models.Post

/**
 * type is one of the companion constants, TYPE_POST by default; fileIndex (an extra file's index) and
 * linkClicked default to zero and empty.
 */
class PostLinkClickEvent(
		val view: View?,
		val type: Int = TYPE_POST,
		val fileIndex: Int = 0,
		val post: Post? = null,
		val linkClicked: String = ""
		) {

	companion object {
		val TYPE_POST: Int  = 0
		val TYPE_IMAGE: Int = 1
		val TYPE_LINK: Int  = 2
		val TYPE_QUOTE: Int = 3
		val TYPE_REPLY: Int = 4
		val TYPE_ACTION: Int = 5
	}
}
