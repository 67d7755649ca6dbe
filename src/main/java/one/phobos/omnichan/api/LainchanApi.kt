package one.phobos.omnichan.api

import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.models.NewPost
import one.phobos.omnichan.models.PostImageData
import org.jetbrains.anko.AnkoLogger

class LainchanApi {

    companion object : ChanApi2, AnkoLogger {
        override val retryLimit = 5
        override val baseUrl = "https://lainchan.org"
        override val apiUrl = "https://lainchan.org"
        val imageExtension = ".png"

        override fun buildThumbUrl(board: String, post: PostImageData) : String = when (post.ext) {
            "", "" -> "$apiUrl${board}thumb/${post.tim}${post.ext}"
            ".pdf" -> "$apiUrl/static/file.png"
            else -> "$apiUrl${board}thumb/${post.tim}$imageExtension"
        }

        override fun submitPostWithBoard(_postData: NewPost, pass: String, captcha: String, imageList: List<ImageData>?,
                                          googleRecaptcha: Boolean, sjisEegloo: List<Pair<String, String>>?) {
            var board = _postData.board
            when (board) {
                "/tech/" -> board = ""
                "" -> board = ""
            }
            super.submitPostWithBoard(NewPost(_postData.thread, _postData.name, _postData.subject, _postData.email, _postData.comment, board, _postData.password, _postData.flag, _postData.time), pass, captcha, imageList, googleRecaptcha, sjisEegloo)
        }

    }
}
