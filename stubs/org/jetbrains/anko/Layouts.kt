// Stand-in for Anko's layout DSL (org.jetbrains.anko): AnkoComponent/AnkoContext, the view factory
// objects and the DSL builders the app uses. Each builder creates its view with the parent's
// context, runs init on it, then adds it to the parent (a ViewGroup or an AnkoContext).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.jetbrains.anko.internals.AnkoInternals

interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
    val view: View
}

class AnkoContextImpl<T>(
    override val ctx: Context,
    override val owner: T,
    private val setContentView: Boolean
) : AnkoContext<T> {
    /**
     * Anko throws IllegalStateException when view is read before any child was added, but this
     * lateinit throws UninitializedPropertyAccessException instead.
     */
    override lateinit var view: View

    /**
     * Anko rejects a second child with IllegalStateException, but here each added view silently
     * replaces the previous one.
     */
    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        this.view = view
        if (setContentView) (owner as Activity).setContentView(view)
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams?) = throw UnsupportedOperationException()

    override fun removeView(view: View) = throw UnsupportedOperationException()
}

fun <T : Activity> AnkoComponent<T>.setContentView(activity: T): View =
    createView(AnkoContextImpl(activity, activity, true))

class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent): T {
        this.layoutParams = FrameLayout.LayoutParams(width, height)
        return this
    }
}

object `$$Anko$Factories$Sdk25View` {
    val TEXT_VIEW = { ctx: Context -> TextView(ctx) }
    val BUTTON = { ctx: Context -> Button(ctx) }
}

object `$$Anko$Factories$Sdk25ViewGroup` {
    val FRAME_LAYOUT = { ctx: Context -> _FrameLayout(ctx) }
}

object `$$Anko$Factories$CustomViews` {
    /**
     * Anko makes an _LinearLayout here, whose lparams helper the init block can call on children.
     * This plain LinearLayout offers none, and the same holds for linearLayout below.
     */
    val VERTICAL_LAYOUT_FACTORY = { ctx: Context -> LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL } }
}

inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, init: T.() -> Unit): T {
    val view = factory(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit): FrameLayout =
    ankoView(`$$Anko$Factories$Sdk25ViewGroup`.FRAME_LAYOUT, init)

inline fun ViewManager.verticalLayout(init: LinearLayout.() -> Unit): LinearLayout =
    ankoView(`$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY, init)

inline fun ViewManager.linearLayout(init: LinearLayout.() -> Unit): LinearLayout = ankoView({ LinearLayout(it) }, init)

inline fun ViewManager.textView(init: TextView.() -> Unit): TextView = ankoView(`$$Anko$Factories$Sdk25View`.TEXT_VIEW, init)

inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit): ProgressBar = ankoView({ ProgressBar(it) }, init)

inline fun ViewManager.webView(init: WebView.() -> Unit): WebView = ankoView({ WebView(it) }, init)

inline fun ViewManager.editText(init: EditText.() -> Unit): EditText = ankoView({ EditText(it) }, init)

@Suppress("UNCHECKED_CAST")
inline fun <T : View> ViewManager.include(layoutId: Int, init: T.() -> Unit): T =
    ankoView({ LayoutInflater.from(it).inflate(layoutId, null) as T }, init)

// A view of type T made through its (Context) constructor, not added anywhere.
inline fun <reified T : View> Context.customView(init: T.() -> Unit): T =
    T::class.java.getConstructor(Context::class.java).newInstance(this).apply(init)
