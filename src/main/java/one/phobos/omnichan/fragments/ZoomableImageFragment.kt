/*
 * Displays one image in a PhotoView built in code and stacks it in a FrameLayout with a progress
 * bar at the top and a text view at the bottom. newInstance passes the photo and thumbnail URLs
 * through the arguments Bundle, and onCreate reads them along with the close_on_tap preference.
 * onCreateView gives ThumbnailLoader the PhotoView, the progress bar, a Glide request for the
 * thumbnail and the full URL. A single tap finishes the activity unless the preference is off, and
 * a double tap toggles between the minimum and maximum zoom.
 */
package one.phobos.omnichan.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.github.chrisbanes.photoview.OnSingleFlingListener
import com.github.chrisbanes.photoview.PhotoView
import one.phobos.omnichan.image.GlideFragments
import one.phobos.omnichan.image.ThumbnailLoader
import one.phobos.omnichan.models.PhotoInfo
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.textColor

class ZoomableImageFragment : Fragment(), AnkoLogger {

    private var photoUrl: String? = null
    private var thumbnailUrl: String? = null
    private var size: Int? = null

    var closeOnTap = true
        private set

    companion object {
        private val centerParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }

        private val  bottomParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        }

        private val  topParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP
        }

        fun newInstance(photoInfo: PhotoInfo): ZoomableImageFragment {
            val fragment = ZoomableImageFragment()

            val args = Bundle().apply {
                putString("photo", photoInfo.photoUrl)
                putString("thumbnail", photoInfo.thumbnailUrl)
            }

            fragment.arguments = args

            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoUrl = arguments?.getString("photo")
        thumbnailUrl = arguments?.getString("thumbnail")
        // newInstance never stores "size", so this reads Bundle.getInt's default of 0.
        size = arguments?.getInt("size")

        val preferences = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        // A missing preference counts as true, so a tap closes the viewer by default.
        closeOnTap = preferences.getBoolean("close_on_tap", true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val imageView = PhotoView(container?.context)
        // NoOpFlingListener returns false, so every fling is reported as unhandled.
        imageView.setOnSingleFlingListener(NoOpFlingListener())

        // Setting this listener replaces PhotoView's built-in double-tap handling, so the zoom
        // toggle below has to be done here.
        imageView.setOnDoubleTapListener(object : android.view.GestureDetector.OnDoubleTapListener {
            // Returning false leaves the intermediate events of a double-tap gesture unhandled.
            override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                return false
            }

            // Called only once a double tap has been ruled out; it returns true whether or not the
            // activity finishes.
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                if (!closeOnTap) return true

                activity?.finish()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                try {
                    val scale: Float = imageView.scale
                    val x: Float = e.x
                    val y: Float = e.y

                    // Toggles zoom around the tapped point. With scale 1.0 and a maximum of 3.0 it
                    // jumps to 3.0, and the next double tap returns it to the minimum.
                    if (scale < imageView.maximumScale) {
                        imageView.setScale(imageView.maximumScale, x, y, true)
                    } else {
                        imageView.setScale(imageView.minimumScale, x, y, true)
                    }
                } catch (ex: ArrayIndexOutOfBoundsException) {
                    //no op
                }

                return true
            }
        })

        // Builds a Glide request for the thumbnail but does not start it here; ThumbnailLoader
        // receives the request.
        val imageLoader = GlideFragments.with(this).load(thumbnailUrl)

        val root = FrameLayout(container?.context)

        val largePhotoIndicator = ProgressBar(container?.context, null, android.R.attr.progressBarStyleHorizontal)
        largePhotoIndicator.layoutParams = topParams
        largePhotoIndicator.visibility = View.VISIBLE

        val textView = TextView(container?.context)
        textView.textColor = Color.WHITE
        textView.layoutParams = bottomParams

        // noTransformation keeps Glide from cropping or fitting the thumbnail, which leaves
        // scaling to PhotoView.
        val thumbnailOptions = RequestOptions.noTransformation()

        val loader = ThumbnailLoader(imageView, largePhotoIndicator)
        loader.load(imageLoader, photoUrl, thumbnailOptions)

        // Order of addition sets drawing order, so the progress bar and text are drawn over the
        // image.
        root.addView(imageView)
        root.addView(largePhotoIndicator)
        root.addView(textView)

        return root

    }


    class NoOpFlingListener() : OnSingleFlingListener {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            return false
        }

    }


}
