// Stand-in for the Kotlin Android Extensions accessors of layout list_item_post (kotlinx.android.synthetic.main.list_item_post.view): findViewById by the same id.
package kotlinx.android.synthetic.main.list_item_post.view

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import one.phobos.omnichan.R

val View.imageButton: ImageButton get() = findViewById(R.id.imageButton)
val View.pinned: ImageView get() = findViewById(R.id.pinned)
val View.closed: ImageView get() = findViewById(R.id.closed)
val View.post_text: TextView get() = findViewById(R.id.post_text)
val View.subject: TextView get() = findViewById(R.id.subject)
val View.thumbnail: ImageView get() = findViewById(R.id.thumbnail)
val View.replies: Button get() = findViewById(R.id.replies)
val View.no: TextView get() = findViewById(R.id.no)
val View.name: TextView get() = findViewById(R.id.name)
val View.poster_id: TextView get() = findViewById(R.id.poster_id)
val View.country: ImageView get() = findViewById(R.id.country)
