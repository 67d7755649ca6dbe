package one.phobos.omnichan.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * ViewPager for the gallery. A pinch inside a zoomable page can hand it a pointer index that is
 * already gone, and ViewPager then throws IllegalArgumentException; such a touch is dropped
 * instead of crashing the viewer.
 */
class HackyViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // Returning false leaves the broken touch uncaught, so the current page keeps its
            // gesture.
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // The dropped event is reported as not consumed instead of crashing the gallery.
            false
        }
    }
}
