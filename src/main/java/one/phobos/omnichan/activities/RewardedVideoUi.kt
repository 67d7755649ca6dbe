/*
 * Builds the rewarded-video screen as a frame holding one column. The column has a large centred
 * status line that starts as the loading message, a smaller detail line, and two buttons that both
 * start hidden. The views are kept in fields so the owning activity can change their text and
 * visibility later. Each child is added to the column before its layout parameters are set. The
 * column goes into the frame, and the frame into the context last.
 */
package one.phobos.omnichan.activities

import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.mobfox.sdk.R

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.`$$Anko$Factories$CustomViews`
import org.jetbrains.anko.`$$Anko$Factories$Sdk25View`
import org.jetbrains.anko.`$$Anko$Factories$Sdk25ViewGroup`
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.wrapContent

class RewardedVideoUi: AnkoComponent<RewardedVideoActivity> {

    override fun createView(ui: AnkoContext<RewardedVideoActivity>): View =
        createLayout(ui)

    /**
     * These are set only inside createLayout, so reading them before createView has run throws.
     */
    lateinit var textMessage: TextView
    lateinit var errorDetail: TextView
    lateinit var loadAdButton: Button
    lateinit var resumeButton: Button

    fun createLayout(ui: AnkoContext<RewardedVideoActivity>): FrameLayout {
        val root = `$$Anko$Factories$Sdk25ViewGroup`.FRAME_LAYOUT.invoke(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(ui), 0)) as View
        val rootManager = root as ViewManager
        val column = `$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY.invoke(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(rootManager), 0)) as View
        val columnManager = column as ViewManager
        val loadingText =
            "Loading ad, please wait"
        val messageView = `$$Anko$Factories$Sdk25View`.TEXT_VIEW.invoke(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(columnManager), 0)) as View
        val message = messageView as TextView

        // The single-argument setTextAppearance exists only from API 23; older devices need the
        // overload that takes a context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            message.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large)
        } else {
            message.setTextAppearance(ui.ctx, android.R.style.TextAppearance_DeviceDefault_Large)
        }

        message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
        message.setText(loadingText)
        AnkoInternals.addView(columnManager, messageView)
        val messageAsView = message as View

        // Both dimensions start as wrap content; the width is overridden on the next line.
        val messageParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        // Full width makes the centred text align to the screen rather than to its own wrapped
        // width.
        messageParams.width = matchParent
        // Margins are given in dp and converted to pixels, e.g. dip(16) is 32 px on a screen with
        // density 2.0.
        messageParams.topMargin = column.getContext().dip(16)
        messageParams.leftMargin = column.getContext().dip(16)
        messageParams.rightMargin = column.getContext().dip(16)
        messageAsView.setLayoutParams(messageParams)
        this.textMessage = messageAsView as TextView
        val detailView = `$$Anko$Factories$Sdk25View`.TEXT_VIEW.invoke(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(columnManager), 0)) as View
        val detail = detailView as TextView

        // Same API split as for the message, using the AppCompat subhead style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            detail.setTextAppearance(R.style.TextAppearance_AppCompat_Subhead)
        } else {
            detail.setTextAppearance(ui.ctx, R.style.TextAppearance_AppCompat_Subhead)
        }

        detail.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
        AnkoInternals.addView(columnManager, detailView)
        val detailAsView = detail as View

        val detailParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        detailParams.width = matchParent
        detailParams.topMargin = column.getContext().dip(8)
        detailParams.leftMargin = column.getContext().dip(16)
        detailParams.rightMargin = column.getContext().dip(16)
        detailAsView.setLayoutParams(detailParams)
        // The detail line starts with no text; only code holding errorDetail fills it.
        this.errorDetail = detailAsView as TextView
        val watchAdText =
            "Watch Ad"
        val loadAdView = `$$Anko$Factories$Sdk25View`.BUTTON.invoke(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(columnManager), 0)) as View
        val loadAd = loadAdView as Button
        // No code in this class makes this button visible again, so showing it is left to whoever
        // holds loadAdButton.
        loadAd.setVisibility(View.GONE)
        val loadAdAsView = loadAd as View
        // A click asks the owner for a new video, puts the status back to the loading text and
        // hides the button so it cannot be pressed twice while loading.
        loadAdAsView.onClick {
            ui.owner.reloadRewardedVideo()
            textMessage.setText("Loading ad, please wait")
            loadAd.setVisibility(View.GONE)
        }
        loadAd.setText(watchAdText)
        AnkoInternals.addView(columnManager, loadAdView)

        val loadAdParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        loadAdParams.topMargin = column.getContext().dip(32)
        // The button keeps its wrapped width, so horizontal gravity centres it in the column.
        loadAdParams.gravity = Gravity.CENTER_HORIZONTAL
        loadAdAsView.setLayoutParams(loadAdParams)
        this.loadAdButton = loadAdAsView as Button
        val continueText =
            "Continue browsing"
        val resumeView = `$$Anko$Factories$Sdk25View`.BUTTON.invoke(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(columnManager), 0)) as View
        val resume = resumeView as Button
        // Hidden like the load button; clicking it leaves the screen through the activity's normal
        // back handling.
        resume.setVisibility(View.GONE)
        val resumeAsView = resume as View
        resumeAsView.onClick {
            ui.owner.onBackPressed()
        }
        resume.setText(continueText)
        AnkoInternals.addView(columnManager, resumeView)

        val resumeParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        resumeParams.topMargin = column.getContext().dip(32)
        resumeParams.gravity = Gravity.CENTER_HORIZONTAL
        resumeAsView.setLayoutParams(resumeParams)
        this.resumeButton = resumeAsView as Button
        // Column first, then the frame: the frame becomes the activity's content only once it is
        // complete.
        AnkoInternals.addView(rootManager, column)
        AnkoInternals.addView(ui, root)
        return root as FrameLayout
    }

}
