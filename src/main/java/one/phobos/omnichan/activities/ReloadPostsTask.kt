/*
 * Refreshes catalogPosts from the database for the current chan, board and thread, then returns
 * the fetched posts.
 */
package one.phobos.omnichan.activities

import one.phobos.omnichan.databases.getDatabase
import one.phobos.omnichan.models.Post
import org.jetbrains.anko.error

internal class ReloadPostsTask(private val activity: BoardActivity) {

  operator fun invoke(): ArrayList<Post> {

    activity.catalogPosts = activity.getDatabase().getUserPosts(
      activity.chan.title,
      activity.boardName,
      activity.threadId
    )

    // Only getPosts is guarded: a failure there is logged and turned into an empty list, while
    // database errors propagate.
    return try {
      activity.getPosts()
    } catch (error: Exception) {
      activity.error(error)
      error.printStackTrace()
      ArrayList()
    }
  }
}
