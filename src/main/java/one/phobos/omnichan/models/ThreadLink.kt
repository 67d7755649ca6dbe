/*
 * Span that, when tapped, sends a PostReference with its board, thread and post over the default
 * EventBus.
 */
package one.phobos.omnichan.models

import android.text.style.ClickableSpan
import android.view.View
import one.phobos.omnichan.events.PostReference
import org.greenrobot.eventbus.EventBus

class ThreadLink(val board: String, val thread: String, val post: String) : ClickableSpan() {
    override fun onClick(widget: View) = EventBus.getDefault().post(PostReference(board, thread, post))
}
