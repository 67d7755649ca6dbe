/*
 * Span that masks spoiler text by painting it in the background colour until tapped.
 */
package one.phobos.omnichan.models

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class SpoilerLink(val spoilerColor: Int) : ClickableSpan() {

    /**
     * Starts masked; each click flips it.
     */
    private var hidden = true

    override fun updateDrawState(paint: TextPaint?) {
        paint?.bgColor = spoilerColor
        paint?.isUnderlineText = false

        if (hidden) {
            paint?.color = spoilerColor
        } else {
            paint?.color = Color.WHITE
        }

    }

    /**
     * Invalidating the widget forces a redraw, so updateDrawState reapplies colours for the new
     * state.
     */
    override fun onClick(widget: View) {
        hidden = !hidden
        widget.invalidate()
    }

}
