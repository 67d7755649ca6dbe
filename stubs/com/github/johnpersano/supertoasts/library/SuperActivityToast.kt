// Stand-in for SuperToasts (com.github.johnpersano.supertoasts.library.SuperActivityToast): a text and one button shown over the activity's content for the duration.
package com.github.johnpersano.supertoasts.library

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class SuperActivityToast private constructor(private val context: Context) {
    private var text = ""
    private var buttonText = ""
    private var duration = 2000
    private var token: Parcelable? = null
    private var listener: OnButtonClickListener? = null

    interface OnButtonClickListener {
        fun onClick(view: View?, token: Parcelable?)
    }

    fun setText(text: String): SuperActivityToast { this.text = text; return this }

    fun setButtonText(buttonText: String): SuperActivityToast { this.buttonText = buttonText; return this }

    fun setOnButtonClickListener(tag: String, token: Parcelable?, listener: OnButtonClickListener): SuperActivityToast {
        this.token = token
        this.listener = listener
        return this
    }

    fun setDuration(duration: Int): SuperActivityToast { this.duration = duration; return this }

    // The toast appears and goes without animation.
    fun setAnimations(animations: Int): SuperActivityToast = this

    fun show() {
        val content = (context as Activity).findViewById<ViewGroup>(android.R.id.content)
        val toast = LinearLayout(context)
        toast.gravity = Gravity.CENTER_VERTICAL
        toast.setBackgroundColor(Color.DKGRAY)
        val textView = TextView(context)
        textView.text = text
        textView.setTextColor(Color.WHITE)
        textView.setPadding(32, 0, 32, 0)
        toast.addView(textView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))
        val button = Button(context)
        button.text = buttonText
        button.setOnClickListener {
            content.removeView(toast)
            listener?.onClick(it, token)
        }
        toast.addView(button)
        content.addView(toast, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        toast.postDelayed({ content.removeView(toast) }, duration.toLong())
    }

    companion object {
        /**
         * Style and type are ignored, so every toast is the same dark bar with white text, unlike
         * SuperToasts, which draws the toast as the style sets.
         */
        fun create(context: Context, style: Style, type: Int): SuperActivityToast = SuperActivityToast(context)
    }
}
