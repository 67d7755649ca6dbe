/*
 * Span for a web address that opens its value through LinkLauncher when tapped.
 */
package one.phobos.omnichan.models

import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import one.phobos.omnichan.LinkLauncher

class WebLink(val key: String, val value: String) : ClickableSpan() {

    override fun updateDrawState(paint: TextPaint?) {
        super.updateDrawState(paint)
    }

    override fun onClick(widget: View) {
        if(value.startsWith("www")) LinkLauncher.open(widget.context, Uri.parse("http://${value}"))
        else LinkLauncher.open(widget.context, Uri.parse(value))
    }
}
