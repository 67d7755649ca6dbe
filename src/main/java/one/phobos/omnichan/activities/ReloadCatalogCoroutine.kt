/*
 * Reloads posts on a background thread, shows them in the catalog, and then restores the scroll
 * position.
 */
package one.phobos.omnichan.activities

import org.jetbrains.anko.coroutines.experimental.bg

internal class ReloadCatalogCoroutine(private val activity: BoardActivity, private val position: Int) {
  suspend operator fun invoke() {
    // bg runs the database and fetch work off the main thread; await suspends until that work
    // finishes.
    val posts = bg {
      ReloadPostsTask(activity).invoke()
    }.await()

    activity.showCatalogPosts(posts, reload = false)
    // A new thread gets its last post bookmarked once, and then the flag is cleared.
    if (activity.isNewThread()) {
      activity.bookmarkPost(activity.adapter.getCatalogPosts().last())
      activity.isNewThread(false)
    }

    // Position 0 needs no scroll; post queues the scroll on the catalog view's message queue.
    if (position > 0) {
      activity.catalog.post(ScrollToPositionTask(activity, position))
    }
  }
}
