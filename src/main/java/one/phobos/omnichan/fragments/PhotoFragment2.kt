/*
 * Displays one full-size image through a BigImageView from a layout, with the thumbnail shown
 * first, and finishes the host activity on a single tap unless the close_on_tap preference is off.
 * newInstance passes both URLs through the arguments Bundle, and onCreate reads them back along
 * with the preference. onCreateView wires the layout's mSSIV SubsamplingScaleImageView to a
 * GestureDetector for taps and to ScaleOnLoadListener, which recomputes the zoom limits once the
 * image is loaded.
 */
package one.phobos.omnichan.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.piasy.biv.view.BigImageView
import one.phobos.omnichan.R
import one.phobos.omnichan.models.PhotoInfo
import one.phobos.omnichan.views.ProgressIndicatorView
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class PhotoFragment2 : Fragment(), AnkoLogger {

    /**
     * Both URLs are read from the arguments in onCreate and stay null if a key is absent.
     */
    private var photoUrl: String? = null
    private var thumbnailUrl: String? = null
    /**
     * Overwritten from preferences in onCreate; the private setter means only this class changes
     * it.
     */
    var closeOnTap = true
        private set

    companion object {
        private val  bottomParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        }

        /**
         * The URLs go into the arguments Bundle, which the framework keeps with the fragment, so
         * they survive recreation where plain fields would not.
         */
        fun newInstance(photoInfo: PhotoInfo): PhotoFragment2 {
            val fragment = PhotoFragment2()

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

        val preferences = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        // A missing preference counts as true, so taps close the viewer by default.
        closeOnTap = preferences.getBoolean("close_on_tap", true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_post_images2, container, false)

        // The first URI is the thumbnail shown while the second, full image loads.
        view.findViewById<BigImageView>(R.id.mBigImage).showImage(Uri.parse(thumbnailUrl), Uri.parse(photoUrl))

        val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // GestureDetector calls this only once a double tap has been ruled out, so a double
            // tap does not also close the screen.
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                info("Single tap", null)

                // The tap is consumed even when closing is turned off.
                if (!closeOnTap) return true

                activity?.finish()
                return true
            }
        })

        // Touches on the image view are routed through the detector so that single taps can be
        // recognised.
        view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).setOnTouchListener(
                DetectorTouchListener(gestureDetector)
        )


        view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).setOnImageEventListener(
                ScaleOnLoadListener(view)
        )

        view.findViewById<BigImageView>(R.id.mBigImage).setProgressIndicator(ProgressIndicatorView())

        return view
    }


    /**
     * Returns the detector's result for every event; when that result is true, the view's own
     * onTouchEvent is skipped for that event.
     */
    class DetectorTouchListener(val detector: GestureDetector) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return detector.onTouchEvent(event)
        }
    }

    /**
     * Holds the fragment's root view and looks up mSSIV again on each access.
     */
    class ScaleOnLoadListener(val view: View) : SubsamplingScaleImageView.DefaultOnImageEventListener() {
        override fun onImageLoaded() {
            super.onImageLoaded()

            // Ratio of view size to source image size per axis; a 1080-pixel-wide view showing a
            // 2160-pixel-wide image gives 0.5.
            val scaleWidth = view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).width / view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).sWidth.toFloat()
            val scaleHeight = view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).height / view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).sHeight.toFloat()

            // The smaller ratio fits the whole image: with 0.5 across and 0.8 down, 0.5 is chosen,
            // so zooming out stops with the full image visible.
            val minScale = Math.min(scaleWidth, scaleHeight)

            view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).minScale = minScale

            // Ensures a zoom range of at least twice the fitted scale. For example, with minScale
            // 1.5 and maxScale 2, both maxScale and the double-tap zoom become 3. Otherwise
            // neither value changes.
            if (minScale * 2 > view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).maxScale) {
                view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).maxScale = minScale * 2
                view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).setDoubleTapZoomScale(minScale * 2)
            }

            // With SCALE_TYPE_CUSTOM the view uses the minScale set above instead of its own fit
            // rule.
            view.findViewById<SubsamplingScaleImageView>(R.id.mSSIV).setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)

        }

    }



}
