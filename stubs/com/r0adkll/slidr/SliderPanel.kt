// Stand-in for Slidr (com.r0adkll.slidr): the frame Slidr.replace puts a view in; a vertical drag moves the view, and on release past distanceThreshold x height or a fling faster than velocityThreshold the activity finishes, else the view goes back.
package com.r0adkll.slidr

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.r0adkll.slidr.model.SlidrConfig

class SliderPanel(private val screen: View, private val config: SlidrConfig) : FrameLayout(screen.context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val scrim = Paint()
    private var velocityTracker: VelocityTracker? = null
    private var startX = 0F
    private var startY = 0F
    private var dragging = false

    init {
        addView(screen, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    // A drag is vertical once it has gone past the touch slop more up or down than sideways.
    private fun track(ev: MotionEvent) {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            startX = ev.x
            startY = ev.y
            dragging = false
            velocityTracker?.recycle()
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker?.addMovement(ev)
        val dx = ev.x - startX
        val dy = ev.y - startY
        if (!dragging && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) dragging = true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        track(ev)
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked != MotionEvent.ACTION_DOWN) track(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (dragging) {
                screen.translationY = ev.y - startY
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val tracker = velocityTracker
                tracker?.computeCurrentVelocity(1000)
                val velocity = tracker?.yVelocity ?: 0F
                val offset = screen.translationY
                if (dragging && (Math.abs(offset) > config.distanceThreshold * height
                                || (Math.abs(velocity) > config.velocityThreshold && velocity * offset > 0))) {
                    (context as Activity).finish()
                    (context as Activity).overridePendingTransition(0, 0)
                } else {
                    settle()
                }
            }
            MotionEvent.ACTION_CANCEL -> settle()
        }
        return true
    }

    private fun settle() {
        screen.translationY = 0F
        dragging = false
        invalidate()
    }

    // The part the view has left is dimmed, from 0.8 as the drag starts to scrimEndAlpha when dragged a full height.
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val offset = screen.translationY
        if (offset == 0F || height == 0) return
        val fraction = Math.min(1F, Math.abs(offset) / height)
        scrim.color = Color.argb(((0.8F + (config.scrimEndAlpha - 0.8F) * fraction) * 255).toInt(), 0, 0, 0)
        if (offset > 0) canvas.drawRect(0F, 0F, width.toFloat(), offset, scrim)
        else canvas.drawRect(0F, height + offset, width.toFloat(), height.toFloat(), scrim)
    }
}
