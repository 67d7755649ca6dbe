/*
 * Builds, with Anko, a full-screen frame that holds a vertical RecyclerView listing rows from the
 * given BookmarkAdapter. The list created in createView is kept in recyclerView, so the owning
 * BookmarkActivity can reach it after the layout is built.
 */
package one.phobos.omnichan.activities

import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import one.phobos.omnichan.adapters.BookmarkAdapter
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView

class CatalogListUi(private val listAdapter: BookmarkAdapter) : AnkoComponent<BookmarkActivity> {
  /**
   * Stays null until createView runs, and only this class can assign it.
   */
  var recyclerView: RecyclerView? = null
    private set

  override fun createView(ui: AnkoContext<BookmarkActivity>): View {

    with(ui) {
      frameLayout {

        lparams(width = matchParent, height = matchParent)
        // Anko's recyclerView builder adds the list to the frame and returns it, so the field and
        // the displayed view are the same object.
        recyclerView = recyclerView {

          layoutManager = LinearLayoutManager(ctx)
          lparams(width = matchParent, height = matchParent)

          adapter = listAdapter
          // Draws a divider between rows along the vertical axis, matching the linear layout
          // manager.
          addItemDecoration(DividerItemDecoration(ctx, android.support.v7.widget.DividerItemDecoration.VERTICAL))
        }
      }
      return view
    }
  }
}
