package one.phobos.omnichan.views

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.github.piasy.biv.indicator.ProgressIndicator
import com.github.piasy.biv.view.BigImageView

/**
 * Shows the download progress of a full image as a percentage in the middle of the BigImageView,
 * and hides it once the download is over.
 */
class ProgressIndicatorView : ProgressIndicator {
    private var progressText: TextView? = null

    /**
     * The TextView is kept so the callbacks can update it; before getView they do nothing.
     */
    override fun getView(parent: BigImageView): View {
        val text = TextView(parent.context)
        text.setTextColor(Color.WHITE)
        text.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        progressText = text
        return text
    }

    override fun onStart() {
        progressText?.visibility = View.VISIBLE
    }

    override fun onProgress(progress: Int) {
        // A progress of 42 shows as "42%".
        progressText?.text = "$progress%"
    }

    override fun onFinish() {
        // GONE rather than INVISIBLE, so the finished indicator takes no space in the layout.
        progressText?.visibility = View.GONE
    }
}
