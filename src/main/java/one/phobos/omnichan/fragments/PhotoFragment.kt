/*
 * Shows one media item from a PhotoInfo. newInstance puts the photo and thumbnail URLs into the
 * arguments bundle, onCreate reads them back and picks a mode, and onCreateView builds that mode's
 * view in code. A photo URL on the YouTube image host is shown as its image under a centered play
 * button, and a tap opens the video's short link. Any other URL is treated as an embed: the
 * thumbnail is shown under a caption naming the embed, and a tap opens the link taken from the
 * photo URL.
 */
package one.phobos.omnichan.fragments

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import one.phobos.omnichan.LinkLauncher
import one.phobos.omnichan.R
import one.phobos.omnichan.models.PhotoInfo
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk25.coroutines.onClick

class PhotoFragment : Fragment(), AnkoLogger {
    /**
     * Other code can read the URL, but only onCreate sets it.
     */
    var photoUrl: String? = null
        private set
    private var thumbnailUrl: String? = null
    /**
     * Stays empty until onCreate runs, so onCreateView depends on onCreate having run first.
     */
    private var mode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoUrl = arguments?.getString("photo")
        thumbnailUrl = arguments?.getString("thumbnail")
        mode = if (photoUrl!!.startsWith("https://img.youtube")) "youtube" else "embed"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        when (mode) {
            "embed" -> {
                val context = context ?: return null
                // The photo URL carries the embed name and its link, separated by dashes
                val parts = photoUrl!!.split("-", limit = 3)
                val name = parts[1]
                val link = parts[2]

                val layout = FrameLayout(context)

                val image = ImageView(context)
                Glide.with(layout).load(thumbnailUrl).into(image)
                layout.addView(image)

                val text = TextView(context)
                text.setTextColor(Color.WHITE)
                text.setBackgroundColor(Color.BLACK)
                text.textAlignment = View.TEXT_ALIGNMENT_CENTER
                text.text = "$name embed. Click to open"
                // The caption spans the full width and sits vertically centered over the
                // thumbnail.
                text.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                layout.addView(text)

                layout.onClick {
                    LinkLauncher.open(activity!!, Uri.parse(link))
                }

                return layout
            }
            "youtube" -> {
                val context = context ?: return null
                val layout = FrameLayout(context)

                val image = ImageView(context)
                Glide.with(layout).load(photoUrl).into(image)
                layout.addView(image)

                val playButton = ImageView(context)
                // The play button is 256 by 256 raw pixels, not dp, and is centered over the
                // image.
                playButton.layoutParams = FrameLayout.LayoutParams(256, 256, Gravity.CENTER)
                Glide.with(layout).load(R.drawable.yt_play).into(playButton)
                layout.addView(playButton)

                layout.onClick {
                    // The video id is the path segment before the thumbnail file name
                    val matchResult = """.*/([a-zA-Z0-9_-]+)/0\.[a-z]+""".toRegex().find(photoUrl!!)
                    val videoId = matchResult?.groupValues?.get(1)
                    LinkLauncher.open(activity!!, Uri.parse("http://youtu.be/$videoId"))
                }

                return layout
            }
            else -> return ImageView(context)
        }
    }

    companion object {
        /**
         * The keys "photo" and "thumbnail" must match the ones onCreate reads. Because the URLs
         * are stored in the arguments, the framework keeps them when it recreates the fragment.
         */
        fun newInstance(photoInfo: PhotoInfo): PhotoFragment {
            val photoFragment = PhotoFragment()

            val args = Bundle().apply {
                putString("photo", photoInfo.photoUrl)
                putString("thumbnail", photoInfo.thumbnailUrl)
            }

            photoFragment.arguments = args
            return photoFragment
        }
    }
}
