/*
 * Talks to 420chan for the app's ChanApi interface. It builds thread, thumbnail, image and report
 * URLs, fetches the catalog, single threads and the board list as JSON, and submits posts. Reads
 * run synchronously through Fuel, are decoded with Gson or org.json, and catalog and thread posts
 * are handed to PostParser. Read failures are not thrown: they are posted to the EventBus as
 * ApiErrorEvent or answered with an empty value. Posting is an asynchronous two-step chain in
 * which a bunker request yields a hash that is then sent with the multipart form through OkHttp,
 * and every outcome, upload progress included, is reported as a ThreadSubmission event.
 */
package one.phobos.omnichan.api

import android.content.Context
import android.net.Uri
import android.text.Html
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.getAs
import com.google.gson.Gson
import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.events.ApiErrorEvent
import one.phobos.omnichan.events.ThreadSubmission
import one.phobos.omnichan.image.ProgressRequestBody
import one.phobos.omnichan.models.Catalog
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.models.NewPost
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.models.PostImageData
import one.phobos.omnichan.models.PostParser
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jsoup.Jsoup
import org.json.JSONArray
import java.io.IOException
import java.net.UnknownHostException
import java.util.UUID

class FourTwentyChanApi {

    /**
     * The companion implements ChanApi itself, so the class name serves as the API instance, and
     * every value here is fixed when the class loads.
     */
    companion object : ChanApi, AnkoLogger {
        val apiVersion = 1
        /**
         * One listener is shared by every upload, so progress events from concurrent posts would
         * arrive interleaved.
         */
        val progressListener: ProgressRequestBody.ProgressListener = ProgressReporter

        val emptyPosts = listOf<String>()

        override fun getThreadUrl(board: String, thread: String, post: String?): String {
            var url = "http://boards.420chan.org$board" + "res/$thread"
            if (post != null && post != thread) {
                url += "#$post"
            }
            return url
        }

        override fun getThumbnailUrl(board: String, post: PostImageData) : String
            = "https://boards.420chan.org$board" + "thumb/${post.filename}s.jpg"

        override fun getImageUrl(board: String, post: PostImageData) : String
            = "https://boards.420chan.org$board" + "src/${post.filename}${post.ext}"

        /**
         * A URL on the board host passes at once; otherwise the result depends only on the board,
         * not on the URL.
         */
        fun isAllowedUrl(url: String, board: String): Boolean {
            // urls on 420chan's own domain are always allowed
            if (url.contains("boards.420chan.org")) return true

            // boards listed in emptyPosts are not allowed
            if (board in emptyPosts) return false

            return true
        }

        override fun getSpoilerImageUrl(board: String, flag: Int) : String {
            return ""
        }

        // post to the API
        override fun submitPost(postData: NewPost, pass: String, captcha: String, imageList: List<ImageData>?,
                                  isFirstPost: Boolean, extraFields: List<Pair<String, String>>?) {

            var builder = Request.Builder()

            // A 32-character hex token (a UUID with its hyphens stripped) that is never sent to
            // the server and is handed back only in the success event.
            val replyToken = (UUID.randomUUID()).toString().replace("-", "")
            "https://boards.420chan.org/bunker/".httpPost(listOf("" to postData.time)).responseJson { _, _, result ->

                if (result is Result.Success) {
                    // The bunker reply must be a JSON object whose "response" is a string; a
                    // missing or non-string value makes this cast throw inside the callback.
                    val hash = result.get().obj()["response"] as String

                    var postBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("board", postData.board.replace("/",""))
                            .addFormDataPart("task","post")
                            .addFormDataPart("password","")
                            .addFormDataPart("link","")
                            .addFormDataPart("field1","")
                            .addFormDataPart("field4",postData.comment)
                            .addFormDataPart("fart",hash)

                    // A thread id of "index" marks a new thread, which sends the subject as
                    // field3; replies name the parent thread instead and drop the subject.
                    if(postData.thread == "index"){
                        postBuilder.addFormDataPart("field3", postData.subject)
                    } else {
                        postBuilder.addFormDataPart("parent", postData.thread)
                    }

                    // Only the first image in the list is attached, sent as a generic octet stream
                    // under its own file name.
                    if(imageList != null && imageList.isNotEmpty()) {
                        val imageFile = imageList[0].file
                        val body = RequestBody.create(MediaType.parse("application/octet-stream"), imageFile)
                        postBuilder.addFormDataPart("file", imageFile.name, body)
                    }
                    val urlString = "https://boards.420chan.org${postData.board}taimaba.pl"

                    builder.url(urlString)
                    // Wrapping the form in ProgressRequestBody routes upload progress to
                    // ProgressReporter.
                    builder.post(ProgressRequestBody(postBuilder.build(), progressListener))
                    builder.header("User-Agent", "ChanOS/0.1")
                    val request = builder.build()

                    // A new client is built for each post and the call is enqueued, so submitPost
                    // returns before the server answers and results reach callers only through
                    // events.
                    OkHttpClient.Builder().build().newCall(request).enqueue(object : Callback {

                        override fun onFailure(call: Call, e: IOException) {
                            e.printStackTrace()
                            EventBus.getDefault().post(ThreadSubmission(101, null, e.message ?: "IOException", null))
                        }

                        override fun onResponse(call: Call, response: Response) {

                            val resp = response.body()?.string() ?: ""

                            if (!response.isSuccessful) {
                                EventBus.getDefault().post(ThreadSubmission(101, null, response.message(), null))
                                throw IOException("Unexpected code $response")
                            }

                            // The server answers in HTML, so the outcome is read from marker
                            // strings: "errormessage" yields a detailed error, "errmsg" a bare
                            // one, and neither counts as success.
                            if (resp.contains("errormessage")) {
                                // error
                                val errormsg = Jsoup.parseBodyFragment(resp).body().selectFirst("")
                                var error = errormsg.child(0).text()
                                // Detailed messages are made to start with "Error", e.g. "Flood
                                // detected" becomes "Error: Flood detected".
                                if (!error.startsWith("Error")) error = "Error: $error"
                                EventBus.getDefault().post(ThreadSubmission(101, null, error, null))

                            } else {
                                if (resp.contains("errmsg") ) {
                                    // error without details
                                    EventBus.getDefault().post(ThreadSubmission(101, null, "", null))
                                } else {
                                    // success
                                    EventBus.getDefault().post(ThreadSubmission(101, "", null, replyToken))
                                }
                            }
                        }

                    })
                } else if (result is Result.Failure) {
                    // A failed bunker request ends the chain before any form is sent.
                    EventBus.getDefault().post(ThreadSubmission(101, null, "Error: ${result.error.message}", null))
                }
            }

        }

        /**
         * Sends each progress value as a ThreadSubmission built from that value alone, unlike the
         * final results, which pass four arguments.
         */
        private object ProgressReporter : ProgressRequestBody.ProgressListener {
            override fun onProgress(progress: Int) {
                EventBus.getDefault().post(ThreadSubmission(progress))
            }
        }

        override fun deletePost(board: String, thread: String, post: String, password: String) {
            // No request is made; callers get the same error event shape that a failed post
            // produces.
            EventBus.getDefault().post(ThreadSubmission(101, null, "420Chan doesn't support deleting posts, sorry!", null))
        }

        /**
         * Blocks until catalog.json arrives, so it cannot run on Android's main thread; the JSON
         * is an array of pages whose threads are merged into one list.
         */
        override fun getCatalog(board: String, context: Context): List<Post> {
            val url = "https://api.420chan.org$board" + "catalog.json"

            val (_, _, result) = url.httpGet().responseString()

            // An unreachable host is reported as -1 and any other failure by its HTTP status, and
            // the caller gets an empty list instead of an exception.
            if (result.component2() != null) {
                val error = result.component2()!!
                if (error.exception is UnknownHostException) {
                    EventBus.getDefault().post(ApiErrorEvent(-1))
                } else {
                    EventBus.getDefault().post(ApiErrorEvent(error.response.statusCode))
                }
                return listOf()
            }

            val data = result.getAs<String>()

            val catalogList = Gson().fromJson(data, Array<Catalog>::class.java)

            val postList = mutableListOf<Post>()

            // merge all the different pages to one list
            catalogList.map { postList.addAll(it.threads) }

            // The parser gets this API along with the posts and board; its return value is
            // ignored, and postList is returned after it runs.
            val parser = PostParser(postList, board, this)

            // parse comments
            parser.parse(context)

            return postList
        }

        override fun getThread(board: String, thread: String, context: Context): List<Post> {
            // Here the JSON is a single object whose posts array is parsed and returned.
            val url = "https://api.420chan.org$board" + "res/$thread.json"

            val (_, _, result) = url.httpGet().responseString()

            if (result.component2() != null) {
                val error = result.component2()!!
                if (error.exception is UnknownHostException) {
                    EventBus.getDefault().post(ApiErrorEvent(-1))
                } else {
                    EventBus.getDefault().post(ApiErrorEvent(error.response.statusCode))
                }
                return listOf()
            }

            val data = result.getAs<String>()

            val thread = Gson().fromJson(data, one.phobos.omnichan.models.Thread::class.java)

            val parser = PostParser(thread.posts, board, this)

            parser.parse(context)

            return thread.posts
        }

        /**
         * Fetches the full board list on every call and scans for an exact match on the board
         * field. A network error returns an empty string while an unknown board returns null, so
         * callers meet two distinct failure values.
         */
        override fun getBoardTitle(board: String) : String? {
            val url = "https://api.420chan.org/boards.json"
            val (_, _, result) = url.httpGet().responseJson()

            if (result.component2() != null) return ""

            val boards = result.get().obj()["boards"] as JSONArray

            for (i in 0 until boards.length()) {
                val b = boards.getJSONObject(i)
                if (b["board"] != board) continue
                return(b["title"] as String)
            }

            return null
        }

        override fun getBoards() : List<ChanBoard>? {
            val url = "https://api.420chan.org/boards.json"
            val (_, _, result) = url.httpGet().responseJson()

            if (result.component2() != null) return null

            val boards = result.get().obj()["boards"] as JSONArray
            val boardList = arrayListOf<ChanBoard>()

            for (i in 0 until boards.length()) {
                val item = boards.getJSONObject(i)
                val board = item["board"] as String
                val title = item["title"] as String
                // Only an nws_board value equal to 0 marks the board as safe for work.
                val sfw = (item["nws_board"] == 0)
                // Titles may carry HTML entities, so they are decoded to plain text first.
                val cb = ChanBoard(board, Html.fromHtml(title).toString(), null, sfw)
                boardList.add(cb)
            }

            return boardList
        }

        /**
         * The thread id is sent as postId and the board page as location; the current time in the
         * _ parameter gives every request a distinct URL.
         */
        override fun getReportUrl(board: String, thread: String) : Uri = Uri.parse("https://boards.420chan.org:8443/narcbot/ajaxReport.jsp?postId=$thread&reason=RULE_VIOLATION&note=&location=https%3A//boards.420chan.org$board&_=${System.currentTimeMillis()}")

    }
}
