// Stand-in for the Kotlin Android Extensions accessors of layout row_bookmark (kotlinx.android.synthetic.main.row_bookmark.view): findViewById by the same id.
package kotlinx.android.synthetic.main.row_bookmark.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import one.phobos.omnichan.R

val View.bookmarkSubject: TextView get() = findViewById(R.id.bookmarkSubject)
val View.bookmarkComment: TextView get() = findViewById(R.id.bookmarkComment)
val View.bookmarkThread: TextView get() = findViewById(R.id.bookmarkThread)
val View.bookmarkTime: TextView get() = findViewById(R.id.bookmarkTime)
val View.bookmarkThumbnail: ImageView get() = findViewById(R.id.bookmarkThumbnail)
