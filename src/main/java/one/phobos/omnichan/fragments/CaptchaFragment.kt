/*
 * Shows a reCAPTCHA page in a dialog over the host activity and closes that dialog when a
 * CaptchaTokenEvent arrives on the default EventBus. newInstance parks the API, the post and its
 * board in companion fields, so every instance shares them rather than holding its own.
 * onCreateView builds and shows the dialog but returns an empty view. onStart and onStop bracket
 * the EventBus registration, so an event can dismiss the dialog only while the fragment is
 * started.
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
import android.webkit.WebViewClient
import one.phobos.omnichan.CaptchaBridge
import one.phobos.omnichan.R
import one.phobos.omnichan.api.ChanApi
import one.phobos.omnichan.events.CaptchaTokenEvent
import one.phobos.omnichan.models.NewPost
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.webView

class CaptchaFragment: Fragment() {
    /**
     * Assigned inside createDialog, so it is null until the first dialog is built and is replaced
     * by a new WebView each time one is built.
     */
    var webView : WebView? = null

    /**
     * Handle to the shown alert, kept so the event handler and onDestroyView can dismiss it; it is
     * null before onCreateView runs.
     */
    private var dialog: DialogInterface? = null

    companion object {
        private val siteKey = "YOUR_RECAPTCHA_SITE_KEY"
        /**
         * Page loaded into the WebView: it pulls in the reCAPTCHA script, and its callback reads
         * the solved token and passes it to ReturnCaptcha on the object registered as "android".
         * The site key is spliced in by string template when the companion initialises.
         */
        var captchaHtml = """<body style="text-align:center;">
        <script src="https://www.google.com/recaptcha/api.js" async defer></script><script type="text/javascript">
        function recaptcha_callback(){var token=grecaptcha.getResponse();android.ReturnCaptcha(token);}
        </script><form action="?" method="POST"><div class="g-recaptcha" data-sitekey="$siteKey"
        data-callback="recaptcha_callback" style="display:inline-block;margin:0 auto;"></div></form></body>"""
        /**
         * Readable from anywhere but assignable only inside the companion.
         */
        private set

        private var pendingPost: NewPost? = null
        private var pendingBoard: String = ""

        fun setPendingPost(post: NewPost) {
            pendingPost = post
        }

        fun setPendingBoard(board: String) {
            pendingBoard = board
        }

        private var chanApi: ChanApi? = null

        fun setChanApi(api: ChanApi) {
            chanApi = api
        }

        /**
         * The returned fragment carries no arguments; its data goes into the shared companion
         * fields, so a second call overwrites what the first one stored.
         */
        fun newInstance(postData: NewPost, chanAPI: ChanApi): CaptchaFragment {

            val fragment = CaptchaFragment()

            setChanApi(chanAPI)
            setPendingPost(postData)
            setPendingBoard(postData.board)

            return fragment
        }
    }

    // The page hands the solved token back through the "android" JavaScript bridge.
    fun createDialog(): DialogInterface = activity.alert {
        customView {
            verticalLayout {

                // Kept in a val so the WebViewClient below can hide this row once the page has
                // loaded.
                val loadingLayout = linearLayout {

                    textView {
                        // The setTextAppearance overload without a Context exists only from API
                        // 23; older releases need the form that takes a Context.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle)
                        } else {
                            setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle)
                        }
                        setText(R.string.loading_captcha)
                    }
                    gravity = Gravity.CENTER

                    progressBar {
                        isIndeterminate = true
                    }
                }

                webView = webView {
                    layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
                    // The reCAPTCHA script and the callback that hands back the token both need
                    // JavaScript.
                    settings.javaScriptEnabled = true
                    addJavascriptInterface(CaptchaBridge(), "android")
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                           // Hiding the row with GONE gives its space to the WebView.
                           loadingLayout.visibility = View.GONE
                           super.onPageFinished(view, url)
                        }
                    }
                }
                // Loading with an https base URL gives the page that origin instead of a bare data
                // URL.
                webView?.loadDataWithBaseURL("https://boards.4chan.org", captchaHtml, "text/html", "UTF-8", "")
            }
        }
    }.show()

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so onCaptchaEvent only receives events while the
        // fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Reacts to any CaptchaTokenEvent by closing the dialog; the event's contents are not read
     * here.
     */
    @Subscribe
    fun onCaptchaEvent(event: CaptchaTokenEvent) {
        try {
            dialog?.dismiss()
        } catch (ex: Exception) {}
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Every view creation shows a fresh dialog and replaces the stored handle.
        dialog = createDialog()
        // Empty placeholder view; the captcha itself lives in the dialog.
        return (activity as Context).customView<View> {}
    }

    override fun onDestroyView() {
        // The dialog belongs to this view; a recreated view shows its own.
        dialog?.dismiss()
        super.onDestroyView()
    }
}
