/*
 * Loads posts in the background, shows them, and then queues a scroll to one post number.
 */
package one.phobos.omnichan.activities

import org.jetbrains.anko.coroutines.experimental.bg

internal class ScrollToPostCoroutine(private val activity: BoardActivity, private val postNo: String) {
  suspend operator fun invoke(): Boolean {
    val posts = bg {
      LoadPostsTask(activity).invoke()
    }.await()

    activity.showCatalogPosts(posts, reload = false)
    // Returns whether the runnable was queued, not whether the post was found.
    return activity.catalog.post(ScrollToPostTask(activity, postNo))
  }
}
