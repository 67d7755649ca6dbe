// Stand-in for Slidr (com.r0adkll.slidr.Slidr): replace(view, config) puts the view in a frame that closes its activity when the view is dragged or flung away vertically.
package com.r0adkll.slidr

import android.view.View
import android.view.ViewGroup
import com.r0adkll.slidr.model.SlidrConfig

object Slidr {
    /**
     * Returns nothing; Slidr returns a SlidrInterface.
     */
    fun replace(oldScreen: View, config: SlidrConfig) {
        val parent = oldScreen.parent as ViewGroup
        val index = parent.indexOfChild(oldScreen)
        val params = oldScreen.layoutParams
        parent.removeView(oldScreen)
        parent.addView(SliderPanel(oldScreen, config), index, params)
    }
}
