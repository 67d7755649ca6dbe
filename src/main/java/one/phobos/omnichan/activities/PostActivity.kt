/*
 * A compose screen built in code with Anko. Drafts are restored in onCreate and saved in onPause.
 * The Post menu item runs send, which either submits directly or adds a captcha fragment whose
 * answer comes back as a CaptchaTokenEvent. submit runs the upload on a background thread. Its
 * progress and its result both arrive as ThreadSubmission events, handled only between onStart and
 * onStop: a status below 101 is a percentage, and 101 marks the end with either an error or the
 * new post's number.
 */
package one.phobos.omnichan.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import one.phobos.omnichan.api.ChanApi
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.api.ChanRegistry
import one.phobos.omnichan.databases.database
import one.phobos.omnichan.events.CaptchaTokenEvent
import one.phobos.omnichan.events.ThreadSubmission
import one.phobos.omnichan.fragments.CaptchaFragment
import one.phobos.omnichan.fragments.CaptchaFragment2
import one.phobos.omnichan.models.NewPost
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.editText
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import java.io.File

/**
 * Writes a reply, or a new thread when "thread" is "index", to "board" on "chan". A finished post
 * returns its number as "threadReply" ("" when the site gives none).
 */
class PostActivity : ThemedActivity() {

    companion object {
        /**
         * The value ThreadActivity sends as "replyMode" when it opens this screen.
         */
        val REPLY_TO_THREAD = 0
    }

    /**
     * These ids are matched again in onOptionsItemSelected to tell Attach from Post.
     */
    private val attachItemId = 2211
    private val sendItemId = 2212
    lateinit var chan: ChanEnum
    lateinit var chanApi: ChanApi
    lateinit var boardName: String
    lateinit var threadId: String
    lateinit var name: EditText
    lateinit var subject: EditText
    lateinit var comment: EditText
    lateinit var attachmentName: TextView
    lateinit var progress: ProgressBar
    /**
     * Holds at most one file; picking again replaces it.
     */
    var attachment: ImageData? = null
    /**
     * The post waiting for a captcha answer.
     */
    var pendingPost: NewPost? = null
    /**
     * Set only after a successful post, so onPause stops saving a draft that was just deleted.
     */
    private var posted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chan = ChanEnum.fromName(intent.getStringExtra("chan") ?: "")
        chanApi = ChanRegistry.forChan(chan)
        boardName = intent.getStringExtra("board") ?: ""
        // A missing "thread" extra means "index", which marks a new thread throughout this class.
        threadId = intent.getStringExtra("thread") ?: "index"

        object : AnkoComponent<PostActivity> {
            override fun createView(ui: AnkoContext<PostActivity>): View = with(ui) {
                verticalLayout {
                    name = editText {
                        hint = "Name"
                    }
                    subject = editText {
                        hint = "Subject"
                        // Only a new thread can have a subject.
                        visibility = if (threadId == "index") View.VISIBLE else View.GONE
                    }
                    comment = editText {
                        hint = "Comment"
                        minLines = 5
                        gravity = Gravity.TOP
                    }
                    attachmentName = textView {}
                    // The horizontal style shows the percentage carried by the progress events.
                    progress = ProgressBar(this@PostActivity, null, android.R.attr.progressBarStyleHorizontal)
                    progress.visibility = View.GONE
                    addView(progress)
                }
            }
        }.setContentView(this)

        // The board keeps its slashes, so board "/g/" and thread "123" give "Reply to /g/123".
        supportActionBar?.title = if (threadId == "index") "New thread on $boardName" else "Reply to $boardName$threadId"
        // Drafts kept from the last time
        name.setText(database.getSavedName(chan.title, boardName) ?: "")
        comment.setText(database.getSavedReply(chan.title, boardName, threadId))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, attachItemId, Menu.NONE, "Attach").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, sendItemId, Menu.NONE, "Post").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Request code 1 is checked in onActivityResult; the MIME list limits the picker to
            // images and videos.
            attachItemId -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*")), 1)
            sendItemId -> send()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && uri != null) {
            // The picked file is copied to the cache, since the upload needs a File
            val fileName = contentResolver.query(uri, null, null, null, null)?.use {
                // The file name is the provider's display name, then the URI's last segment, then
                // "upload"; a later pick with the same name overwrites the cached copy.
                it.moveToFirst()
                it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            } ?: uri.lastPathSegment ?: "upload"
            val file = File(cacheDir, fileName)
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            attachment = ImageData(file, fileName)
            attachmentName.text = fileName
        }
    }

    /**
     * 4chan without a Pass token and new threads on 8chan-like sites ask for a captcha first; its
     * answer arrives as a CaptchaTokenEvent.
     */
    fun send() {
        // The time is in seconds since the epoch.
        val post = NewPost(threadId, name.text.toString(), subject.text.toString(), comment = comment.text.toString(),
                board = boardName, time = System.currentTimeMillis() / 1000)
        // Kept so a captcha answer or a retry after a captcha error can submit the same post.
        pendingPost = post
        val token = PreferenceManager.getDefaultSharedPreferences(this).getString("4chan_token", "")
        // For example, a 4chan post with no stored token needs the image captcha, a new thread
        // elsewhere needs the text captcha, and 4chan with a token, 420chan, or any reply
        // elsewhere goes straight to submit with an empty captcha.
        if (chan == ChanEnum.FOURCHAN && token == "") {
            fragmentManager.beginTransaction().add(CaptchaFragment.newInstance(post, chanApi), "captcha").commit()
        } else if (chan != ChanEnum.FOURCHAN && chan != ChanEnum.FOURTWENTYCHAN && threadId == "index") {
            showTextCaptcha(post)
        } else {
            submit(post, "")
        }
    }

    fun showTextCaptcha(post: NewPost) {
        fragmentManager.beginTransaction().add(CaptchaFragment2.newInstance(post, chanApi), "captcha2").commit()
    }

    fun submit(post: NewPost, captcha: String) {
        progress.progress = 0
        progress.visibility = View.VISIBLE
        // The stored token is passed as the password; the 8chan-compatible API ignores it and
        // makes up its own.
        val pass = PreferenceManager.getDefaultSharedPreferences(this).getString("4chan_token", "")
        val images = attachment?.let { listOf(it) }
        // Any exception is turned into a final status-101 event, so the screen always leaves the
        // progress state.
        bg {
            try {
                chanApi.submitPost(post, pass, captcha, images, threadId == "index", null)
            } catch (e: Exception) {
                EventBus.getDefault().post(ThreadSubmission(101, error = e.toString()))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCaptchaTokenEvent(event: CaptchaTokenEvent) {
        // An answer from either captcha fragment submits the post waiting for it; with nothing
        // pending it is dropped.
        pendingPost?.let { submit(it, event.token) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onThreadSubmission(event: ThreadSubmission) {
        // Statuses 0 to 100 only move the bar; 101 is the last event of a submission.
        if (event.status < 101) {
            progress.progress = event.status
        } else if (event.error != null) {
            progress.visibility = View.GONE
            // These two errors come from the 8chan-compatible API when a captcha is required or
            // was mistyped, so the text captcha is shown again for the same post.
            if (event.error == "captcha" || event.error == "verification") {
                pendingPost?.let { showTextCaptcha(it) }
            } else {
                alert(event.error) {
                    positiveButton(android.R.string.ok) {}
                }.show()
            }
        } else {
            posted = true
            // On success the draft is dropped, the post and its password are stored as the user's
            // own, and the new number is returned to the caller.
            database.deleteSavedReplies(chan.title, boardName, threadId)
            database.addUserPost(chan.title, boardName, threadId, event.threadId ?: "", event.password ?: "")
            setResult(Activity.RESULT_OK, Intent().putExtra("threadReply", event.threadId ?: ""))
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // The name is saved every time; the reply is saved only while nothing has been posted.
        database.saveName(chan.title, boardName, name.text.toString())
        if (!posted) {
            database.saveReply(chan.title, boardName, threadId, comment.text.toString())
        }
    }
}
