/*
 * Loads a full image into an ImageView, showing a thumbnail request first, and drives an optional
 * ProgressBar from the download. load registers a progress listener for the url with GlideModule,
 * shows an indeterminate bar, then starts the Glide request. When that request succeeds or fails,
 * the url's listener is removed and the bar is hidden in favour of the image.
 */
package one.phobos.omnichan.image

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

class ThumbnailLoader(private val imageView: ImageView?, private val progressBar: ProgressBar?) {
    fun load(thumb: GlideRequestBuilder<Drawable>, url: String?, options: RequestOptions?) {
        // Without a url or options nothing is loaded and both views are left as they are.
        if (url != null && options != null) {
            showProgress()
            GlideModule.listen(url, object : GlideModule.ProgressUpdater {
                override fun update(bytesRead: Long, contentLength: Long) {
                    progressBar?.isIndeterminate = false
                    // Whole percent by Long division: 250 of 1000 bytes gives 25.
                    progressBar?.progress = (100 * bytesRead / contentLength).toInt()
                }

                override fun getGranularityPercentage(): Float {
                    return 1f
                }
            })
            Glide.with(imageView!!.context)
                .asDrawable()
                .thumbnail(thumb)
                .load(url)
                .apply(options)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        GlideModule.forget(url)
                        showImage()
                        // Returning false lets Glide go on to handle the failure on the target
                        // itself.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any, target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        GlideModule.forget(url)
                        showImage()
                        return false
                    }
                })
                .into(imageView)
        }
    }

    private fun showProgress() {
        progressBar?.visibility = View.VISIBLE
        progressBar?.isIndeterminate = true
    }

    private fun showImage() {
        // Visibility changes only when both views exist. With no bar, the image view's visibility
        // is left untouched.
        if (progressBar != null && imageView != null) {
            progressBar.visibility = View.GONE
            imageView.visibility = View.VISIBLE
        }
    }
}
