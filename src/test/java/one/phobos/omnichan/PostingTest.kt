// Posting from the catalog's add button and a thread's reply button (PostActivity, its captchas,
// ThreadSubmission, drafts, "(You)" and threadReply) and the 4chan Pass screen, against the chan stand-in server.
// Hidden strings stay: 4chan posts fail on the hostless URL, 8chan posts throw JSONException after the
// server took them, Lainchan's /tech/ posts to board "", 420chan posts but returns no number; the tests show that.
package one.phobos.omnichan

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import chanserver.ChanServer
import one.phobos.omnichan.ChanTestData.context
import one.phobos.omnichan.ChanTestData.png
import one.phobos.omnichan.ChanTestData.until
import one.phobos.omnichan.activities.BoardActivity
import one.phobos.omnichan.activities.CatalogActivity
import one.phobos.omnichan.activities.MainActivity
import one.phobos.omnichan.activities.PassLoginActivity
import one.phobos.omnichan.activities.PostActivity
import one.phobos.omnichan.activities.ThreadActivity
import one.phobos.omnichan.databases.AppDatabase
import one.phobos.omnichan.fragments.CaptchaFragment
import one.phobos.omnichan.fragments.CaptchaFragment2
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class PostingTest {
    /**
     * This is the temporary directory the server serves from; tests overwrite parts of it to make
     * requests fail.
     */
    companion object {
        val data = Files.createTempDirectory("posting").toFile()
    }

    private lateinit var db: AppDatabase
    /**
     * Every activity started through start() is listed so tearDown can destroy it. Each destroy
     * runs inside runCatching because some tests have already destroyed their PostActivity, and
     * one failure must not skip the rest.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * compose() sets this to the intent the caller started for a result. The 420chan test uses it
     * to send the reply's result back to the thread.
     */
    private lateinit var request: Intent

    @Before
    fun setUp() {
        // Restarted on the shared directory before each test; each test adds the board it posts
        // to.
        ChanServer.start(data)
        db = ChanTestData.freshDatabase()
    }

    /** Activities still started would keep their EventBus subscriptions into the next test. */
    @After
    fun tearDown() = controllers.forEach { runCatching { it.pause().stop().destroy() } }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent) = Robolectric.buildActivity(cls, intent).setup().also { controllers += it }

    /**
     * A thread number chooses ThreadActivity and no thread number chooses the catalog. The thread
     * extra is put even when it is null.
     */
    private fun board(chan: String, board: String, thread: String? = null): Intent =
        Intent(context, if (thread == null) CatalogActivity::class.java else ThreadActivity::class.java)
            .putExtra("chan", chan).putExtra("board", board).putExtra("thread", thread)

    /** The add/reply button of a catalog or thread, then the compose screen it starts, filled in; attach = a picked image. */
    private fun compose(caller: BoardActivity, name: String, subject: String, comment: String, attach: Boolean): ActivityController<PostActivity> {
        // The caller must start the compose screen for a result. Its intent is kept in request and
        // used to build PostActivity.
        caller.findViewById<View>(R.id.fab).performClick()
        request = shadowOf(caller).nextStartedActivityForResult.intent
        val post = start(PostActivity::class.java, request)
        post.get().name.setText(name)
        post.get().subject.setText(subject)
        post.get().comment.setText(comment)
        if (attach) {
            shadowOf(post.get()).clickMenuItem(2211)
            val pick = shadowOf(post.get()).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
            // The picked file is a fresh temp file named cat.png holding the png bytes, returned
            // as a file Uri with RESULT_OK. The screen must then show that name.
            val file = File(Files.createTempDirectory("pick").toFile(), "cat.png").apply { writeBytes(png) }
            shadowOf(post.get()).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            assertEquals("cat.png", post.get().attachmentName.text.toString())
        }
        // This last menu click sets off what each test then waits for: a captcha, an error dialog
        // or the finished post.
        shadowOf(post.get()).clickMenuItem(2212)
        return post
    }

    /**
     * Returns null when no dialog has been shown yet or when the latest one has no message.
     */
    private fun alertMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun fourChanNewThreadCaptchaThenHostlessUrlFails() {
        ChanServer.addBoard("4chan", "g", "Technology", "", true)
        val catalog = start(CatalogActivity::class.java, board("4chan", "/g/"))
        val post = compose(catalog.get(), "Anon", "Tea", "first post", attach = true)
        until("the captcha") { post.get().fragmentManager.findFragmentByTag("captcha") != null }
        // The captcha fragment holds a WebView; its shadow exposes the loaded page and the
        // registered JavaScript interfaces.
        val web = shadowOf((post.get().fragmentManager.findFragmentByTag("captcha") as CaptchaFragment).webView)
        val captcha = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("android.ReturnCaptcha(token)"))
        // the page's script calls the bridge off the main thread once the reCAPTCHA is solved
        Thread { (web.getJavascriptInterface("android") as CaptchaBridge).ReturnCaptcha("solved") }.apply { start(); join() }
        // until keeps running the main looper, where the bridge's result is handled, until a
        // dialog carries a message.
        until("the result") { !alertMessage().isNullOrEmpty() }
        assertFalse(captcha.isShowing)
        assertEquals("java.lang.IllegalArgumentException: Expected URL scheme 'http' or 'https' but no colon was found",
            alertMessage())
        // A failed post leaves the compose screen open and writes no thread file under the board's
        // directory. orEmpty() covers a directory that doesn't exist.
        assertFalse(post.get().isFinishing)
        assertTrue(ChanServer.dataDir().resolve("4chan/g").list().orEmpty().none { it.endsWith(".json") })

        // the draft is kept for the next try
        post.pause().stop().destroy()
        // A new compose screen opened from the same catalog must show the name and comment typed
        // before.
        catalog.get().findViewById<View>(R.id.fab).performClick()
        val again = start(PostActivity::class.java, shadowOf(catalog.get()).nextStartedActivityForResult.intent)
        assertEquals(listOf("Anon", "first post"), listOf(again.get().name.text.toString(), again.get().comment.text.toString()))

        // turning the screen builds the captcha anew and closes the old one
        shadowOf(again.get()).clickMenuItem(2212)
        until("the captcha") { again.get().fragmentManager.findFragmentByTag("captcha") != null }
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        again.recreate()
        assertFalse(shown.isShowing)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().let { it !== shown && it.isShowing })
    }

    @Test
    fun eightChanNewThreadTextCaptchaPostsThenThrows() {
        ChanServer.addBoard("8chan", "v", "Video games", "", true)
        val catalog = start(CatalogActivity::class.java, board("8chan", "/v/"))
        // the server can't hand out a captcha: its dialog closes and says so
        val broken = ChanServer.dataDir().resolve("captcha").apply { deleteRecursively(); writeText("") }
        // With no captcha to serve, the attempt ends in a toast, the captcha dialog closes and the
        // compose screen stays open.
        val post = compose(catalog.get(), "", "Tea", "first post", attach = false).get()
        until("the failure") { ShadowToast.getTextOfLatestToast() == "Couldn't load the captcha. Check your connection, and please try again later" }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // Once the file is removed, the next attempt is expected to receive a text captcha.
        broken.delete()
        shadowOf(post).clickMenuItem(2212)
        // Waits for a captcha2 fragment other than after whose view has loaded a page. It reads
        // the answer as the word characters just before a closing div in that page, types either
        // that answer or "wrong", and presses the dialog's positive button.
        fun answer(right: Boolean, after: CaptchaFragment2? = null): CaptchaFragment2 {
            var captcha: CaptchaFragment2? = null
            until("a text captcha") {
                captcha = post.fragmentManager.findFragmentByTag("captcha2") as CaptchaFragment2?
                captcha != after && captcha?.captchaView?.let { shadowOf(it).lastLoadDataWithBaseURL } != null
            }
            val text = Regex(">(\\w+)</div>").find(shadowOf(captcha!!.captchaView).lastLoadDataWithBaseURL.data)!!.groupValues[1]
            captcha!!.captchaInput!!.setText(if (right) text else "wrong")
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            return captcha!!
        }
        // a mistyped answer brings a new captcha
        answer(right = true, after = answer(right = false))
        // the server takes the thread; reading its answer at a hidden key throws on the main thread
        assertEquals("No value for ", assertThrows(JSONException::class.java) { until("the answer") { false } }.message)
        // The upload reached 100 even though reading the answer failed.
        assertEquals(100, post.progress.progress)
        // Thread 1 on the server holds the subject as sent and the comment wrapped in the server's
        // markup.
        val op = ChanServer.posts("8chan", "v", 1)!![0].asJsonObject
        assertEquals(listOf("Tea", "<p class=\"body-line ltr \">first post</p>"), listOf(op["sub"].asString, op["com"].asString))
        assertFalse(post.isFinishing)
        assertEquals(listOf<String>(), db.getUserPosts("8chan", "/v/", "1"))
    }

    @Test
    fun fourTwentyChanReplyPostsAndIsServedBack() {
        ChanServer.addBoard("420chan", "b", "Random", "", false)
        // addPost returns the new post's number, which becomes the thread id.
        val op = ChanServer.addPost("420chan", "b", 0, """{"sub":"Tea","com":"first"}""", null, null)
        val thread = start(ThreadActivity::class.java, board("420chan", "/b/", "$op"))
        until("the thread") { thread.get().adapter.getCatalogPosts().size == 1 }
        // A draft saved before composing; after the post succeeds, it is cleared to an empty
        // string.
        db.saveReply("420chan", "/b/", "$op", "a draft from before")
        // the post's token request fails on the server: the error shows, nothing is posted; the next try goes through
        val bunker = ChanServer.dataDir().resolve("420chan/bunker").apply { deleteRecursively(); writeText("") }
        val post = compose(thread.get(), "Anon", "", "second", attach = true)
        // A reply shows no subject field.
        assertEquals(View.GONE, post.get().subject.visibility)
        until("the error") { !alertMessage().isNullOrEmpty() }
        assertEquals("Error: HTTP Exception 500 Internal Server Error", alertMessage())
        assertFalse(post.get().isFinishing)
        bunker.delete()
        shadowOf(post.get()).clickMenuItem(2212)
        // A successful post finishes the compose screen.
        until("the post") { post.get().isFinishing }
        assertEquals(100, post.get().progress.progress)
        val reply = ChanServer.posts("420chan", "b", op)!![1].asJsonObject
        // field1 (the name) is sent blank
        assertEquals(listOf("Anonymous", "second", "cat", ".png"), listOf("name", "com", "filename", "ext").map { reply[it].asString })
        // no post number comes back: "(You)" is stored for post "" and the caller gets ""
        assertEquals(listOf(""), db.getUserPosts("420chan", "/b/", "$op"))
        val result = shadowOf(post.get())
        // The compose screen returns RESULT_OK with a threadReply extra, here the empty number.
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("", result.resultIntent.getStringExtra("threadReply"))
        post.pause().stop().destroy()
        // After the screen is destroyed, the name stays saved for the board while the reply draft
        // is emptied.
        assertEquals(listOf("Anon", ""), listOf(db.getSavedName("420chan", "/b/"), db.getSavedReply("420chan", "/b/", "$op")))

        // The thread receives the result through the same request it used to start compose.
        shadowOf(thread.get()).receiveResult(request, result.resultCode, result.resultIntent)
        // the thread reloads, scrolls to the end and bookmarks itself
        until("the reply in the bookmarked thread") { thread.get().adapter.getCatalogPosts().size == 2 && db.isBookmarked("420chan", "/b/", "$op") }
        val shown = thread.get().adapter.getCatalogPosts()[1]
        assertEquals(listOf("Anonymous", "second"), listOf(shown.name, shown.formattedComment.toString()))
    }

    @Test
    fun lainchanTechReplyGoesToBlankBoard() {
        ChanServer.addBoard("lainchan", "tech", "Technology", "", true)
        val op = ChanServer.addPost("lainchan", "tech", 0, """{"sub":"Tea","com":"first"}""", null, null)
        // The chan extra is "Lainchan", while the server keeps the board under "lainchan".
        val thread = start(ThreadActivity::class.java, board("Lainchan", "/tech/", "$op"))
        until("the thread") { thread.get().adapter.getCatalogPosts().size == 1 }
        val post = compose(thread.get(), "", "", "second", attach = false)
        until("the result") { !alertMessage().isNullOrEmpty() }
        assertEquals("Error: Invalid board.", alertMessage())
        assertFalse(post.get().isFinishing)
        // The refusal leaves the thread holding only its op.
        assertEquals(1, ChanServer.posts("lainchan", "tech", op)!!.size())
    }

    @Test
    fun passLoginRefusedAndLogout() {
        // A stored token makes the pass screen open on its logged-in panel.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("4chan_token", "t0k").putString("token_user", "u").commit()
        val main = start(MainActivity::class.java, Intent(context, MainActivity::class.java))
        main.get().findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_token, 0)
        val pass = start(PassLoginActivity::class.java, shadowOf(main.get()).nextStartedActivity).get()
        // Visibilities of the logged-out and logged-in panels, in that order.
        val panels = { listOf(R.id.loggedOut, R.id.loggedIn).map { pass.findViewById<LinearLayout>(it).visibility } }
        assertEquals(listOf(View.GONE, View.VISIBLE), panels())

        // Logging out clears the stored token and swaps the panels.
        pass.findViewById<View>(R.id.passLogout).performClick()
        until("the logout") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(pass.getString(R.string.youve_been_logged_out), ShadowToast.getTextOfLatestToast())
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("4chan_token", null))
        assertEquals(listOf(View.VISIBLE, View.GONE), panels())

        pass.findViewById<View>(R.id.passSubmit).performClick()
        // Empty fields are refused with a toast that is read at once, without waiting.
        assertEquals("Fill in both fields, baka", ShadowToast.getTextOfLatestToast())
        pass.findViewById<EditText>(R.id.passName).setText("ABCDEF1234")
        pass.findViewById<EditText>(R.id.passPin).setText("123456")
        pass.findViewById<View>(R.id.passSubmit).performClick()
        // the sign-in stand-in refuses; the id and pin are never sent (hidden), so it says so
        until("the refusal") { ShadowToast.getTextOfLatestToast() != "Fill in both fields, baka" }
        assertEquals("You have left one or more fields blank.", ShadowToast.getTextOfLatestToast())
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("4chan_token", null))
        assertEquals(listOf(View.VISIBLE, View.GONE), panels())

        // a sign-in that fails on the network (no certificate is trusted) says so
        val tls = HttpsURLConnection.getDefaultSSLSocketFactory()
        // An empty key store gives a trust manager that trusts no certificate, so a handshake
        // through the default factory can't verify any server.
        val trustNone = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trustNone.trustManagers, null) }.socketFactory)
        // The old factory is restored in finally, so later tests connect normally even if the wait
        // fails.
        try {
            pass.findViewById<View>(R.id.passSubmit).performClick()
            until("the failure") { ShadowToast.getTextOfLatestToast() != "You have left one or more fields blank." }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(tls)
        }
        // The network failure has its own message and leaves the user logged out.
        assertEquals("Failed to connect. Please check your connection.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(View.VISIBLE, View.GONE), panels())
    }
}
