/*
 * Implements the ChanApi calls for one imageboard inside a companion object, which also holds the
 * pass id, pin and shared progress listener. Read calls for the catalog, a thread and the board
 * list fetch JSON synchronously with Fuel. On failure they post an ApiErrorEvent and return an
 * empty or null value; on success they pass posts through PostParser before returning them.
 * Posting builds an OkHttp multipart request wrapped in ProgressRequestBody, so upload progress
 * and the final outcome both reach subscribers as ThreadSubmission events on the default EventBus.
 * Deletion likewise reports through OperationResult events rather than a return value.
 */
package one.phobos.omnichan.api

import android.content.Context
import android.net.Uri
import android.text.Html
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.events.ApiErrorEvent
import one.phobos.omnichan.events.OperationResult
import one.phobos.omnichan.events.ThreadSubmission
import one.phobos.omnichan.image.ProgressRequestBody
import one.phobos.omnichan.image.ProgressRequestBody.ProgressListener
import one.phobos.omnichan.models.Catalog
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.models.NewPost
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.models.PostImageData
import one.phobos.omnichan.models.PostParser
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.json.JSONArray
import org.jsoup.Jsoup
import java.io.IOException
import java.net.HttpCookie
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Random
import java.util.UUID

class FourChanConfig {

    /**
     * Callers reach every method through the class name because the companion itself is the
     * ChanApi instance; AnkoLogger supplies the info calls that log raw responses.
     */
    companion object : ChanApi, AnkoLogger {
        private val version: Int = 1
        var passId: String = ""
        var pin: String = ""
        /**
         * Handed to the ProgressRequestBody in every submitPost, so upload progress from all posts
         * flows through the single StatusEventPoster.
         */
        val eventListener: ProgressListener = StatusEventPoster

        /**
         * The one capture group keeps the text from "Error:" up to the space before "[Return]", so
         * "4chan Pass Error: Incorrect PIN. [Return]" yields "Error: Incorrect PIN.".
         */
        val passErrorRegex = Regex("4chan Pass (Error: .*) \\[Return\\]")
        private val banRegex = Regex("<span .* color: red; .*>(.* change IPs.).*\\[Return\\]")
        val allowedBoards: List<String> = listOf<String>()

        fun getVersion(): Int {
            return version
        }

        /**
         * The board is concatenated directly, so it must be a full board base ending in '/'; with
         * thread "123" the query ends in "no=123".
         */
        override fun getReportUrl(board: String, thread: String): Uri {
            return Uri.parse("$board" + "imgboard.php?mode=report&no=" + thread)
        }

        override fun getSpoilerImageUrl(board: String, numImages: Int): String {
            // With numImages 3 the random value falls in 1..3, and board "/a/" loses its slashes,
            // giving a file name such as "spoiler-a2.png"; zero or fewer images fall back to the
            // generic spoiler.
            return if (numImages > 0) {
                val rnd: Int = Random().nextInt(numImages) + 1
                "https://s.4cdn.org" + "/image/spoiler-${board.replace("/", "")}${rnd}.png"
            } else {
                "https://s.4cdn.org/image/spoiler.png"
            }
        }

        override fun getThreadUrl(board: String, thread: String, post: String?): String {
            var url = "$board" + "thread/" + thread
            // The post part is added only when it is present and differs from the thread, so
            // passing the opening post gives the bare thread URL.
            if (post != null && post != thread) {
                url += "" + post
            }
            return url
        }

        /**
         * The board sits between the host and the file name, so it needs slashes on both sides;
         * board "/g/" with tim 1500 ends in "/g/1500s.jpg".
         */
        override fun getThumbnailUrl(board: String, post: PostImageData): String {
            return "https://i.4cdn.org$board${post.tim}s.jpg"
        }

        /**
         * Same layout as the thumbnail, but using the post's own extension, e.g. tim 1500 and ext
         * ".png" end in "/g/1500.png".
         */
        override fun getImageUrl(board: String, post: PostImageData): String {
            return "https://i.4cdn.org$board${post.tim}${post.ext}"
        }

        /**
         * A URL containing the boards host always counts as blocked; otherwise a board is blocked
         * unless listed in allowedBoards, which as declared is empty.
         */
        fun isBoardBlocked(url: String, board: String): Boolean {
            return if (url.contains("boards.4chan.org")) true else !allowedBoards.contains(board)
        }

        /**
         * The page title picks the outcome. "Failed" tries the pass regex on the body text, then
         * the first span cut at its first '[', then a generic error. "Success" gives "Success!",
         * and any other title, including that of an empty page, is treated as a connection
         * failure.
         */
        fun parseErrorMessage(html: String): String {
            val doc = Jsoup.parse(html)
            val title = doc.title()
            val message = doc.body().text()
            return if (title.contains("Failed")) {
                val regexMatch = passErrorRegex.find(message)
                val spanContents = doc.body().selectFirst("span")?.text()
                // groupValues.last() is the single capture group, so the "4chan Pass" prefix and
                // "[Return]" suffix are dropped.
                val errorMessage = if (regexMatch != null) regexMatch.groupValues.last()
                else spanContents?.split("[")?.first()
                if (errorMessage != null) errorMessage else "Error: Something went wrong, please try again"
            } else if (title.contains("Success")) {
                "Success!"
            } else {
                "Failed to connect. Please check your connection."
            }
        }

        fun logout() {
            val fuel = FuelManager()
            fuel.baseHeaders = mapOf("Host" to "",
                "Origin" to "",
                "Referer" to "",
                "User-Agent" to "ChanOS/0.1",
                "Upgrade-Insecure-Requests" to "1")
            // Fuel's responseString without a handler blocks, so this must run off the main
            // thread; the result is discarded.
            val (_, _, result) = fuel.request(Method.POST, "https://sys.4chan.org/auth", listOf("act" to "logout")).responseString()
        }

        /**
         * Blocking like logout; returns the pass_id cookie value, or "" when there is none, paired
         * with the message parsed from the response page.
         */
        fun login(pass_id: String, pin: String): Pair<String, String> {
            val fuel = FuelManager()
            fuel.baseHeaders = mapOf("Host" to "",
                "Origin" to "",
                "Referer" to "",
                "User-Agent" to "ChanOS/0.1",
                "Upgrade-Insecure-Requests" to "1")
            val (_, response, result) = fuel.request(Method.POST, "https://sys.4chan.org/auth", emptyList()).responseString()
            // A single Set-Cookie header can hold several cookies, so each header is split with
            // HttpCookie.parse; a missing header gives an empty list.
            val cookies = response.headers["Set-Cookie"]?.flatMap { str: String -> HttpCookie.parse(str) } ?: emptyList()
            // A pass_id of "0" is treated as no token, so a rejected login returns "".
            val token = cookies.firstOrNull { it.name == "pass_id" && it.value != "0" }?.value ?: ""
            // A null body becomes "", which has no title, so the message falls to the
            // connection-failure text.
            val message = parseErrorMessage(result.component1() ?: "")
            info(result.component1())
            return Pair(token, message)
        }

        /**
         * Returns at once; the outcome arrives later as a ThreadSubmission with status 101,
         * preceded by progress events from eventListener.
         */
        override fun submitPost(postData: NewPost, pass: String, captcha: String, images: List<ImageData>?, isFirstPost: Boolean, extraFields: List<Pair<String, String>>?) {
            // The dashes are removed, leaving 32 hex characters; this value is returned in the
            // success event for the caller to keep.
            val password = UUID.randomUUID().toString().replace("-", "")

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("mode", "regist")
                .addFormDataPart("", "password")
            // The thread value "index" means a new thread, which sends a subject; any other value
            // is sent as resto, the thread being replied to.
            if (postData.thread == "index") requestBody.addFormDataPart("sub", postData.subject)
            else requestBody.addFormDataPart("resto", postData.thread)
            if (postData.flag != "") requestBody.addFormDataPart("flag", postData.flag)
            requestBody.addFormDataPart("MAX_FILE_SIZE", "")
                .addFormDataPart("name", postData.name)
                .addFormDataPart("email", postData.email)
                .addFormDataPart("", postData.comment)
            // The captcha field is sent only when it is non-empty, so a pass cookie can post
            // without one.
            if(captcha != "") requestBody.addFormDataPart("g-recaptcha-response", captcha)

            // Only the first image is uploaded; a null or empty list sends no file part.
            images?.firstOrNull()?.let {
                val file = it.file
                val mediaType = MediaType.parse("application/octet-stream")
                requestBody.addFormDataPart("upfile", file.name, RequestBody.create(mediaType, file))
            }

            val builder = Request.Builder()
            // The board must be a full base ending in '/', as in getReportUrl.
            builder.url(postData.board + "post")
            builder.post(ProgressRequestBody(requestBody.build(), eventListener))
            if (pass != "") builder.addHeader("Cookie", "pass_id=$pass")
            builder.header("User-Agent", "ChanOS/0.1")


            val request = builder.build()
            val client = OkHttpClient.Builder().build()

            // enqueue runs these callbacks on an OkHttp worker thread, so events are posted from
            // that thread.
            client.newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    EventBus.getDefault().post(ThreadSubmission(status = 101, error = e.message ?: "IOException"))
                }

                override fun onResponse(call: Call, response: Response) {
                    // An OkHttp body can be read only once, so it is read into r and every check
                    // below uses that copy.
                    val r = response.body()?.string() ?: ""
                    info(r)
                    if (!response.isSuccessful) {
                        EventBus.getDefault().post(ThreadSubmission(status = 101, error = response.message()))
                        throw IOException("Unexpected code $response")
                    }
                    // Ban is tested first because a ban page also contains "Error:" and would
                    // otherwise take the generic branch.
                    if (r.contains("Error:") && r.contains("banned")) {
                        EventBus.getDefault().post(ThreadSubmission(status = 101, error = "Error: You are banned."))
                    } else if (r.contains("Error:")) {
                        // The match stops at the first character that is not whitespace, a word
                        // character or a dot, e.g. "Error: You seem to have mistyped the
                        // CAPTCHA.<br>" yields the text before "<br>".
                        EventBus.getDefault().post(ThreadSubmission(status = 101, error = Regex("Error:[\\s\\w\\.]+").find(r)!!.value))
                    } else if (r.contains("This 4chan Pass is currently in use by another IP")) {
                        EventBus.getDefault().post(ThreadSubmission(status = 101, error = ""))
                    } else if (r.contains("errmsg")) {
                        // The #errmsg text is cut at its first '[' to drop trailing link text.
                        val message = Jsoup.parse(r).body().selectFirst("#errmsg")!!.text()
                        val extractedMessage = message.split("[").first()
                        EventBus.getDefault().post(ThreadSubmission(status = 101, error = extractedMessage))
                    } else {
                        // For a new thread the id comes from the first "thread/<digits>" in the
                        // response, e.g. "thread/12345" gives "12345", or "" when nothing matches.
                        var threadId = if (postData.thread == "index") {
                            val regex = Regex("thread/([0-9]+)")
                            regex.find(r)?.groupValues?.get(1) ?: ""
                        } else {
                            Regex("").find(r)?.groupValues?.get(1) ?: ""
                        }
                        // Success uses the same status 101 as failures; it is told apart by
                        // carrying threadId and password instead of an error.
                        EventBus.getDefault().post(ThreadSubmission(status = 101, threadId = threadId, password = password))
                    }
                }
            })
        }

        /**
         * Unlike the read calls, this Fuel call takes a handler, so it runs asynchronously and
         * reports only through OperationResult events.
         */
        override fun deletePost(board: String, thread: String, post: String, password: String) {
            ("$board" + "imgboard.php").httpPost(listOf()).responseString {
                    request, response, result ->
                if (result is Result.Failure) {
                    val ex = result.error
                    EventBus.getDefault().post(OperationResult(success = false, error = "Error: $ex"))
                }
                else if (result is Result.Success) {
                    val data = result.get()
                    // Any body containing "Error" counts as failure, and its message is extracted
                    // with the same pattern as in submitPost.
                    if (data.contains("Error")) {
                        EventBus.getDefault().post(OperationResult(success = false, error = Regex("Error:[\\s\\w\\.]+").find(data)!!.value))
                    } else {
                        EventBus.getDefault().post(OperationResult(success = true))
                    }
                }
            }
        }

        /**
         * Blocking call; board is a path such as "/g/". On error it returns an empty list after
         * posting ApiErrorEvent.
         */
        override fun getCatalog(board: String, context: Context): List<Post> {
            val url = "https://a.4cdn.org$board" + "catalog.json"
            val (_, _, result) = url.httpGet().responseString()
            val (_, error) = result
            if (error != null) {
                if (error.exception is UnknownHostException) {
                    // -1 marks an unreachable host, letting subscribers tell being offline apart
                    // from an HTTP status code.
                    EventBus.getDefault().post(ApiErrorEvent(-1))
                } else {
                    EventBus.getDefault().post(ApiErrorEvent(error.response.statusCode))
                }
                return listOf()
            }
            val responseJson = result.get()
            // The catalog JSON is an array of pages, each with its threads; they are flattened in
            // page order into one list.
            val catalog = Gson().fromJson(responseJson, Array<Catalog>::class.java)
            val allThreads = ArrayList<Post>()
            catalog.forEach {
                allThreads.addAll(it.threads)
            }

            PostParser(allThreads, board, this).parse(context)
            return allThreads
        }

        override fun getThread(board: String, thread: String, context: Context): List<Post> {
            val url = "https://a.4cdn.org$board" + "thread/" + thread + ".json"
            val (_, _, result) = url.httpGet().responseString()
            val (_, error) = result
            if (error != null) {
                if (error.exception is UnknownHostException) {
                    EventBus.getDefault().post(ApiErrorEvent(-1))
                } else {
                    EventBus.getDefault().post(ApiErrorEvent(error.response.statusCode))
                }
                return listOf()
            }
            val responseJson = result.get()
            // Fully qualified because Kotlin imports java.lang by default, where the bare name
            // Thread would resolve.
            val thread = Gson().fromJson(responseJson, one.phobos.omnichan.models.Thread::class.java)
            PostParser(thread.posts, board, this).parse(context)
            return thread.posts
        }

        /**
         * A fetch error returns "", while a board that is not listed returns null.
         */
        override fun getBoardTitle(board: String): String? {
            val url = "https://a.4cdn.org/boards.json"
            val (_, _, result) = url.httpGet().responseJson()
            val (json, error) = result
            if (error != null) {
                return ""
            }
            val boards = json!!.obj().get("boards") as JSONArray
            for (i in 0..(boards.length() - 1)) {
                val boardObject = boards.getJSONObject(i)
                if (boardObject.get("board") == board) return boardObject.get("title") as String
            }
            return null
        }

        override fun getBoards(): List<ChanBoard>? {
            val url = "https://a.4cdn.org/boards.json"
            val (_, _, result) = url.httpGet().responseJson()
            val (json, error) = result
            if (error != null) {
                return null
            }
            val boards = json!!.obj().get("boards") as JSONArray
            val boardNames = ArrayList<ChanBoard>()
            for (i in 0..(boards.length() - 1)) {
                val boardObject = boards.getJSONObject(i)
                val mBoard = boardObject.get("board") as String
                val title = boardObject.get("title") as String
                val description = boardObject.get("meta_description") as String
                // The value is 1 for worksafe boards; anything else, including a missing match,
                // gives false.
                val sfw = boardObject.get("ws_board") == 1
                boardNames.add(ChanBoard(board = mBoard, title = title,
                    desc = Html.fromHtml(description).toString(), sfw = sfw))
            }
            return boardNames
        }
    }

    /**
     * Each progress callback becomes a ThreadSubmission that carries only the status field, with
     * no error, thread id or password.
     */
    private object StatusEventPoster : ProgressListener {
        override fun onProgress(progress: Int) {
            EventBus.getDefault().post(ThreadSubmission(status = progress))
        }
    }
}
