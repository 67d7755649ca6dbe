/*
 * Plays one video URL in a looping VideoView, with a Glide-loaded thumbnail covering it until the
 * player is prepared. newInstance packs the video and thumbnail URLs into the fragment arguments,
 * and onCreate reads them back. onCreateView builds the view tree in code and wires the prepared
 * listener. onDestroyView stops playback and drops the held VideoView. A fragment built without
 * newInstance reads both URLs as null.
 */
package one.phobos.omnichan.fragments

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import com.bumptech.glide.Glide
import one.phobos.omnichan.models.PhotoInfo
import org.jetbrains.anko.AnkoLogger

/**
 * Plays a webm or mp4 in a looping VideoView. The thumbnail covers the video until it is ready.
 */
class WebmFragment : Fragment(), AnkoLogger {

    private var photoUrl: String? = null
    private var thumbnailUrl: String? = null
    /**
     * Held only so onDestroyView can stop playback; it is cleared there so the fragment keeps no
     * reference to a destroyed view.
     */
    private var videoView: VideoView? = null

    companion object {
        /**
         * The "photo" and "thumbnail" keys written here must match the ones onCreate reads.
         */
        fun newInstance(photoInfo: PhotoInfo): WebmFragment {
            val fragment = WebmFragment()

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
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context)

        // WRAP_CONTENT height with CENTER gravity keeps the video vertically centred inside the
        // full-size frame.
        val video = VideoView(inflater.context)
        video.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)

        // Fills the whole frame, so the video is hidden until the listener removes the thumbnail.
        val thumbnail = ImageView(inflater.context)
        thumbnail.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        Glide.with(this).load(thumbnailUrl).into(thumbnail)

        // Runs once the media is prepared: it sets looping on the MediaPlayer, takes the thumbnail
        // out of layout with GONE, then starts playback.
        video.setOnPreparedListener { player ->
            player.isLooping = true
            thumbnail.visibility = View.GONE
            video.start()
        }
        // Preparation starts from this call, so the prepared listener has to be registered before
        // it.
        video.setVideoURI(Uri.parse(photoUrl))
        videoView = video

        // Views added later draw on top, so the thumbnail must be added after the video to cover
        // it.
        root.addView(video)
        root.addView(thumbnail)
        return root
    }

    /**
     * Playback is stopped before super tears the view down.
     */
    override fun onDestroyView() {
        videoView?.stopPlayback()
        videoView = null
        super.onDestroyView()
    }
}
