// Stand-in for the Kotlin Android Extensions accessors of layout row_filter (kotlinx.android.synthetic.main.row_filter.view): findViewById by the same id.
package kotlinx.android.synthetic.main.row_filter.view

import android.view.View
import android.widget.TextView
import one.phobos.omnichan.R

val View.filterPattern: TextView get() = findViewById(R.id.filterPattern)
val View.removeFilter: View get() = findViewById(R.id.removeFilter)
