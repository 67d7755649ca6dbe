/*
 * URLs are built from board names that keep their slashes, such as "/b/". getCatalog, getThread,
 * getBoardTitle and getBoards wait for their responses, so they have to run off the main thread.
 * submitPost and deletePost return at once and report only through EventBus: ThreadSubmission for
 * posting progress and results, OperationResult for deletions, and ApiErrorEvent for failed loads.
 * Results are pulled from the response by text matching before any JSON fields are read.
 */
package one.phobos.omnichan.api

import android.content.Context
import android.net.Uri
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.UUID
import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.events.ApiErrorEvent
import one.phobos.omnichan.events.OperationResult
import one.phobos.omnichan.events.ThreadSubmission
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.models.EightChanCatalog
import one.phobos.omnichan.models.EightChanThread
import one.phobos.omnichan.models.NewPost
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.models.PostImageData
import one.phobos.omnichan.models.PostParser
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jsoup.Jsoup

/**
 * A chan running the 8chan (vichan) software: baseUrl serves pages, JSON and posting, mediaUrl the
 * files; the defaults follow 8chan's paths.
 */
interface EightChanCompatApi : ChanApi, AnkoLogger {
    val baseUrl: String
    val mediaUrl: String

    override fun getReportUrl(board: String, thread: String): Uri {

        // For example, board "/b/" and thread "5" give report.php?board=b&post=delete_5.
        return Uri.parse("$baseUrl/report.php?board=${board.replace("/", "")}&post=delete_$thread")
    }

    override fun getThreadUrl(board: String, thread: String, post: String?): String {
        // Board "/b/" and thread "5" give baseUrl + "/b/res/5.html"; a post other than the thread,
        // such as "7", adds "#7".
        var url = "$baseUrl${board}res/$thread.html"
        if (post != null && post != thread) {
            url = "$url#$post"
        }
        return url
    }

    override fun getSpoilerImageUrl(board: String, index: Int): String {
        return "$mediaUrl/static/assets${board}spoiler.png"
    }

    override fun getThumbnailUrl(board: String, post: PostImageData): String {
        return buildThumbnailUrl(board, post.tim, post.ext, post.md5)

    }

    /**
     * An empty extension becomes ".jpg", and a PDF gets a generic file icon. A tim of at most 16
     * characters uses the board's thumb folder and keeps the real extension only when there is no
     * md5, so tim "1500000000000" with ".png" and a nonempty md5 gives thumb/1500000000000.jpg.
     * Longer names use the shared file_store/thumb folder.
     */
    fun buildThumbnailUrl(board: String, tim: String, _ext: String, md5: String): String {
        val ext = if (_ext != "" && _ext != "") {
            _ext
        } else {
            ".jpg"
        }
        if (ext == ".pdf") {
            return "$baseUrl/static/file.png"
        } else if (tim.length <= 16) {
            if (_ext != "" && md5 == "") {
                return "$mediaUrl${board}thumb/$tim${ext}"
            } else {
                return "$mediaUrl${board}thumb/$tim.jpg"
            }
        } else {
            return "$mediaUrl/file_store/thumb/$tim$ext"
        }
    }

    override fun getImageUrl(board: String, post: PostImageData): String {
        // A tim of at most 15 characters is served from the board's src folder and a longer one
        // from the shared file_store.
        if (post.tim.length <= 15) {
            if (post.ext != "" && post.ext != "") {
                return "$mediaUrl${board}src/${post.tim}${post.ext}"
            } else {
                return "$mediaUrl${board}src/${post.tim}${post.ext}"
            }
        } else {
            return "$mediaUrl/file_store/${post.tim}${post.ext}"
        }
    }

    override fun deletePost(board: String, thread: String, post: String, password: String) {
        val http = "$baseUrl/post.php"
        // The Referer header names the thread's page on the site.
        http.httpPost(listOf())
            .header("referer" to baseUrl + board + "res/" + thread + ".html")
            .responseString { request, response, result ->
                when (result) {
                    is Result.Success -> {
                        // A successful response whose body contains "Error" is reported as a
                        // failed deletion.
                        if (result.value.contains("Error")) {
                            val body = Jsoup.parseBodyFragment(result.value)
                            val errorHtml = body.body().getElementsByTag("").text().toString()

                            EventBus.getDefault().post(OperationResult(false, errorHtml))
                        } else {
                            EventBus.getDefault().post(OperationResult(true))
                        }
                    }
                    is Result.Failure -> {
                        val error: FuelError = result.getException()
                        error(error)
                        error(request)
                        error(response)
                        error(response.headers["Location"])
                        error(result)
                        // A failure with status 303 still counts as a deletion; any other failure
                        // is posted as a final ThreadSubmission error.
                        if (response.statusCode == 303) {
                            EventBus.getDefault().post(OperationResult(true))
                        } else {
                            EventBus.getDefault().post(ThreadSubmission(101, null, "Error: " + result.error.toString()))
                        }
                    }
                }
            }
    }

    override fun submitPost(postData: NewPost, pass: String, captcha: String, filelist: List<ImageData>?, isFirstPost: Boolean, extraFields: List<Pair<String, String>>?) {
        // The password sent is ten hexadecimal characters cut from a random UUID, replacing the
        // pass argument, and it is handed back in the success event so the post can be deleted
        // later.
        val pass = UUID.randomUUID().toString().replace("-", "").substring(0, 10)
        val postParams = mutableListOf(
            "board" to postData.board.replace("/", ""), "name" to postData.name,
            "email" to postData.email, "subject" to postData.subject,
            "body" to postData.comment, "embed" to "",
            "password" to pass,
            "json_response" to "1",
            "file" to "undefined"
        )
        // The captcha answer has the form "cookie_text", for example "abc_xyz" gives cookie "abc"
        // and text "xyz", so it must contain an underscore.
        if (captcha != "") {
            val parts = captcha.split("_")
            val key = parts[0]
            postParams.add("captcha_text" to parts[1])
            postParams.add("captcha_cookie" to key)
        }
        // op names the page the post is made from: a reply to thread 123 on "/b/" gives the
        // Referer /b/res/123.html, and a new thread gives /b/index.html.
        var op = "res/" + postData.thread
        if (postData.thread == "index") {
            postParams.add("post" to "New Thread")
            postParams.add("page" to "1")
            op = "index"
        } else {
            postParams.add("thread" to postData.thread)
            postParams.add("post" to "New Reply")
        }
        // A separate manager keeps these headers to this one upload.
        val httpManager = FuelManager()
        httpManager.baseHeaders = mapOf(
            "Host" to "",
            "Origin" to baseUrl,
            "Referer" to baseUrl + postData.board + op + ".html",
            "User-Agent" to "ChanOS/0.1"
        )
        // Files are sent under the field names file, file2, file3 and so on.
        val filePart: MutableList<DataPart> = ArrayList()
        if (filelist != null) {
            var index = 0
            for (upload: ImageData in filelist) {
                val name = if (index > 0) {
                    "file" + (index + 1)
                } else {
                    "file"
                }
                filePart.add(FileDataPart(upload.file, name = name))
                index += 1
            }
        }
        httpManager.upload("$baseUrl/post.php", Method.POST, postParams)
            .add(*filePart.toTypedArray())
            .requestProgress { readBytes, totalBytes ->
                val progress = (readBytes.toFloat() / totalBytes.toFloat() * 100).toInt()
                // Progress is the share of bytes sent, so 512 of 2048 gives 25, which PostActivity
                // shows as progress because it is below 101.
                EventBus.getDefault().post(ThreadSubmission(progress))
            }
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        // The raw response text is searched in this order, so a message containing
                        // "mistyped" reports "verification" even if it also mentions a captcha.
                        if (result.value.content.contains("requested") || result.value.content.contains("mistyped")) {
                            EventBus.getDefault().post(ThreadSubmission(101, null, "verification"))
                        } else if (result.value.content.contains("captcha")) {
                            EventBus.getDefault().post(ThreadSubmission(101, null, "captcha"))
                        } else if (result.value.content.contains("banned")) {
                            //banned
                            EventBus.getDefault().post(ThreadSubmission(101, null, "Error: You are banned."))
                        } else if (result.value.content.contains("error")) {
                            // The site's own error message is taken from the "error" field.
                            val errorMessage = result.value.obj().get("error")
                            EventBus.getDefault().post(ThreadSubmission(101, null, "Error: $errorMessage"))
                        } else {
                            val id = result.value.obj().get("") as String
                            // A successful post carries its id and the generated password.
                            EventBus.getDefault().post(ThreadSubmission(101, id, null, pass))
                        }
                    }
                    is Result.Failure -> {
                        val ex = result.error
                        EventBus.getDefault().post(ThreadSubmission(101, null, "Error: " + ex.toString()))
                    }
                }
            }
    }

    override fun getCatalog(board: String, context: Context): List<Post> {
        val http = baseUrl + board + "catalog.json"
        // The call waits for the response on the calling thread.
        val (_, _, result) = http.httpGet().responseString()
        val (_, error) = result
        if (error != null) {
            // An unresolvable host is reported as -1 and any other failure as its HTTP status;
            // either way the caller gets an empty list.
            return if (error.exception is UnknownHostException) {
                EventBus.getDefault().post(ApiErrorEvent(-1))
                emptyList()
            } else {
                EventBus.getDefault().post(ApiErrorEvent(error.response.statusCode))
                emptyList()
            }
        } else {
            val catalog_json = if (result is Result.Success) result.value else null
            // catalog.json holds a list of pages, each with its threads, which are merged here
            // into one list.
            val catalog = Gson().fromJson(catalog_json, Array<EightChanCatalog>::class.java)
            val threads: MutableList<Post> = mutableListOf()
            catalog.forEach {
                threads.addAll(it.threads)
            }
            // The posts are run through PostParser with the context before they are returned.
            val parser = PostParser(threads, board, this)
            parser.parse(context)
            return threads
        }
    }

    override fun getThread(board: String, thread: String, context: Context): List<Post> {
        val http = baseUrl + board + "res/" + thread + ".json"
        val (_, _, result) = http.httpGet().responseString()
        val (_, error) = result
        if (error != null) {
            if (error.exception is UnknownHostException) {
                EventBus.getDefault().post(ApiErrorEvent(-1))
            } else {
                EventBus.getDefault().post(ApiErrorEvent(error.response.statusCode))
            }
            return emptyList()
        } else {
            val thread_json = if (result is Result.Success) result.value else null
            // The thread's JSON holds its posts under "posts".
            val thread_parsed = Gson().fromJson(thread_json, EightChanThread::class.java)
            val parser = PostParser(thread_parsed.posts, board, this)
            parser.parse(context)
            return thread_parsed.posts
        }
    }

    override fun getBoardTitle(board: String): String? {
        // The title comes from the board's settings.php; a failed request returns null.
        val (_, _, result) = "$baseUrl/settings.php?board=$board".httpGet().responseJson()
        val (json, error) = result
        if (error != null) {

        } else {
            // A missing title gives "".
            return json!!.obj().getString("title") ?: ""
        }
        return null
    }

    override fun getBoards(): MutableList<ChanBoard>? {
        // Each entry of boards.json becomes a ChanBoard from its uri, title and subtitle; a failed
        // request returns null.
        val (_, _, result) = "$baseUrl/boards.json".httpGet().responseJson()
        val (json, error) = result
        if (error != null) {
        } else {
            val boards = json!!.array()
            val returnList = mutableListOf<ChanBoard>()
            for (i in 0 until boards.length()) {
                val board = boards.getJSONObject(i)
                returnList.add(ChanBoard(board.get("uri") as String, board.get("title") as String,
                    board.get("subtitle") as String, board.get("") == "1"))
            }
            return returnList
        }
        return null
    }
}
