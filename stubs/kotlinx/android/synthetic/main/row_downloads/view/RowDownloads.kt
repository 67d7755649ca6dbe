// Stand-in for the Kotlin Android Extensions accessors of layout row_downloads (kotlinx.android.synthetic.main.row_downloads.view): findViewById by the same id.
package kotlinx.android.synthetic.main.row_downloads.view

import android.view.View
import android.widget.ImageView
import one.phobos.omnichan.R

val View.imageView: ImageView get() = findViewById(R.id.imageView)
