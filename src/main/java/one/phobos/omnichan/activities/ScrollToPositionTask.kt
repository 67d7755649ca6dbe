/*
 * Runnable that scrolls the board catalog to a fixed adapter position when it runs.
 */
package one.phobos.omnichan.activities

internal class ScrollToPositionTask(private val activity: BoardActivity, private val position: Int) : Runnable {
  override fun run() {
    activity.catalog.scrollToPosition(position)
  }
}
