/*
 * Shows a dialog asking the user to solve a CAPTCHA and sends the answer over the default EventBus
 * as a CaptchaTokenEvent. Creating the fragment's view builds and shows the dialog, and starts an
 * HTTP request that fills the dialog's WebView with CAPTCHA HTML and keeps the returned cookie.
 * Submit joins that cookie and the typed text into one token and posts it. The fragment listens
 * for that same event between onStart and onStop and closes the dialog when it arrives. Values set
 * through the companion are shared by every instance, so the last newInstance call decides them.
 */
package one.phobos.omnichan.fragments

import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText

import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result

import one.phobos.omnichan.R
import one.phobos.omnichan.api.ChanApi
import one.phobos.omnichan.events.CaptchaTokenEvent
import one.phobos.omnichan.models.NewPost

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.webView
import org.jetbrains.anko.wrapContent

class CaptchaFragment2 : Fragment() {

    var captchaView: WebView? = null
    var captchaInput: EditText? = null
    private var dialog: DialogInterface? = null
    var captchaText = ""
    var cookie = ""

    companion object {
        private lateinit var chanApi: ChanApi
        private lateinit var pendingPost: NewPost
        private var board = ""
        fun setChanApi(api: ChanApi) {
            chanApi = api
        }

        fun setPendingPost(post: NewPost) {
            pendingPost = post
        }

        fun setBoard(board: String) {
            this.board = board
        }

        /** Use this factory method to create a new instance of this fragment
         * using the provided parameters. */
        fun newInstance(postData: NewPost, chanAPI: ChanApi): CaptchaFragment2 {
            val fragment = CaptchaFragment2()
            setChanApi(chanAPI)
            setPendingPost(postData)
            setBoard(postData.board)
            return fragment
        }
    }

    /**
     * Builds the dialog and shows it at once, returning the shown dialog; each call makes a new
     * one.
     */
    fun createDialog(): DialogInterface = activity.alert {
        customView {
            verticalLayout {

                val loadingLayout = verticalLayout {
                    textView {
                        // The one-argument setTextAppearance only exists from API 23, so older
                        // devices use the deprecated form that also takes a Context.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle)
                        } else {
                            @Suppress("DEPRECATION")
                            setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle)
                        }
                        setText(R.string.loading_captcha)
                    }
                    gravity = Gravity.CENTER
                    progressBar {
                        isIndeterminate = true
                    }
                }

                textView {
                    text = "This board requires an additional CAPTCHA to create new topics."
                }

                // Kept in a field so the request callback below can load HTML into it after the
                // layout is built.
                captchaView = webView {
                    layoutParams = ViewGroup.LayoutParams(wrapContent, wrapContent)
                }

                captchaInput = editText {
                    layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
                    requestFocus()
                }

                positiveButton("Submit") {
                    // If captchaInput is null, the safe call gives null and toString() turns it
                    // into the text "null".
                    captchaText = captchaInput?.text.toString()
                    // Token is cookie, underscore, answer: cookie "abc" and text "xyz" give
                    // "abc_xyz"; pressing Submit before the request succeeds leaves cookie empty,
                    // giving "_xyz".
                    EventBus.getDefault().post(CaptchaTokenEvent(cookie + "_" + captchaText))
                }

                "https://8ch.net/8chan-captcha/entrypoint.php?mode=get&extra=abcdefghijklmnopqrstuvwxyz".httpGet().responseJson { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            // No captcha to solve: the dialog closes and says so.
                            dialog?.dismiss()
                            ctx.toast("Couldn't load the captcha. Check your connection, and please try again later")
                        }
                        is Result.Success -> {
                            // Switch from the Loading thing to Success thing
                            loadingLayout.visibility = View.GONE
                            // getString throws if the response has no "cookie" or "captchahtml"
                            // key.
                            val json = result.get().obj()
                            cookie = json.getString("cookie")
                            val ch = json.getString("captchahtml")
                            // The base URL lets relative links inside the CAPTCHA HTML resolve
                            // against the same host the request used.
                            captchaView?.loadDataWithBaseURL("https://8ch.net/", ch, "text/html", "UTF-8", "")
                        }
                    }
                }
            }
        }
    }.show()

    override fun onStart() {
        super.onStart()
        // Registration is paired with onStop so the fragment is registered once per start;
        // EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Handles every CaptchaTokenEvent posted while the fragment is registered, including the one
     * from its own Submit button, and closes the dialog; any exception from dismiss is swallowed.
     */
    @Subscribe
    fun onCaptchaEvent(event: CaptchaTokenEvent) {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            // Ignore
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A fresh dialog is shown each time the view is created, and onDestroyView dismisses it.
        dialog = createDialog()
        return (activity as Context).customView<View> {
            dialog
        }
    }

    override fun onDestroyView() {
        // The dialog belongs to this view; a recreated view shows its own.
        dialog?.dismiss()
        super.onDestroyView()
    }
}
