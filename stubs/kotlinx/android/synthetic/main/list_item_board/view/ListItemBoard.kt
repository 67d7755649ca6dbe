// Stand-in for the Kotlin Android Extensions accessors of layout list_item_board (kotlinx.android.synthetic.main.list_item_board.view): findViewById by the same id.
package kotlinx.android.synthetic.main.list_item_board.view

import android.view.View
import android.widget.TextView
import one.phobos.omnichan.R

val View.boardAndTitle: TextView get() = findViewById(R.id.boardAndTitle)
val View.boardDesc: TextView get() = findViewById(R.id.boardDesc)
val View.nsfw: View get() = findViewById(R.id.nsfw)
