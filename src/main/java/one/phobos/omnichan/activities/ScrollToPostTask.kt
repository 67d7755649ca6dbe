/*
 * Highlights the catalog post whose number equals postNo and scrolls to it, otherwise to the last
 * post, then bookmarks the last post.
 */
package one.phobos.omnichan.activities

internal class ScrollToPostTask(private val activity: BoardActivity, private val postNo: String) : Runnable {
  override fun run() {
    // An empty postNo skips the search and goes straight to the end.
    if (postNo != "") {
      val targetPost = activity.adapter.getCatalogPosts().firstOrNull {
        it.no == postNo
      }
      // When no post matches, targetPost is null and indexOf gives -1, which is passed on as is.
      val pos = activity.adapter.getCatalogPosts().indexOf(targetPost)
      activity.adapter.setHighlightedIndex(pos)

      val adapterPosition = activity.toAdapterPosition(pos)
      // A negative adapter position falls back to the last post's index.
      if (adapterPosition >= 0) {
        activity.catalog.scrollToPosition(adapterPosition)
      } else {
        activity.catalog.scrollToPosition(activity.adapter.getCatalogPosts().size - 1)
      }
    } else {
      activity.catalog.scrollToPosition(activity.adapter.getCatalogPosts().size - 1)
    }

    // Runs on every path; with an empty list there is nothing to bookmark.
    activity.adapter.getCatalogPosts().lastOrNull()?.let { activity.bookmarkPost(it) }
  }
}
