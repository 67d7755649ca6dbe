/*
 * Span for an in-text quote of another post; a tap posts a PostLinkClickEvent carrying the
 * containing post and the quoted number as text.
 */
package one.phobos.omnichan.models

import android.text.style.ClickableSpan
import android.view.View
import one.phobos.omnichan.events.PostLinkClickEvent
import org.greenrobot.eventbus.EventBus

class QuoteLink(key: String, val value: Int, val containingPost: Post) : ClickableSpan() {
    override fun onClick(widget: View) = EventBus.getDefault().post(PostLinkClickEvent(null, PostLinkClickEvent.TYPE_ACTION, 0, containingPost, "$value"))
}
