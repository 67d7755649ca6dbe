/*
 * Adapts the shared EightChanCompatApi logic to lainchan, pointing both page and media URLs at
 * lainchan.org. Thumbnails are chosen by file extension, and submitPost rewrites the board name
 * before passing an otherwise identical post to the inherited implementation.
 */
package one.phobos.omnichan.api

import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.models.NewPost
import one.phobos.omnichan.models.PostImageData
import org.jetbrains.anko.AnkoLogger

class LainchanApi {

    companion object : EightChanCompatApi, AnkoLogger {
        val retryLimit = 5
        override val baseUrl = "https://lainchan.org"
        override val mediaUrl = "https://lainchan.org"
        val imageExtension = ".png"

        /**
         * PDFs share one static icon; other extensions use the tim-named thumbnail stored as PNG.
         */
        override fun getThumbnailUrl(board: String, post: PostImageData) : String = when (post.ext) {
            "", "" -> "$mediaUrl${board}thumb/${post.tim}${post.ext}"
            ".pdf" -> "$mediaUrl/static/file.png"
            else -> "$mediaUrl${board}thumb/${post.tim}$imageExtension"
        }

        override fun submitPost(_postData: NewPost, pass: String, captcha: String, imageList: List<ImageData>?,
                                          isFirstPost: Boolean, extraFields: List<Pair<String, String>>?) {
            var board = _postData.board
            when (board) {
                "/tech/" -> board = ""
                "" -> board = ""
            }
            // Every field but board is copied unchanged into a fresh NewPost.
            super.submitPost(NewPost(_postData.thread, _postData.name, _postData.subject, _postData.email, _postData.comment, board, _postData.password, _postData.flag, _postData.time), pass, captcha, imageList, isFirstPost, extraFields)
        }

    }
}
