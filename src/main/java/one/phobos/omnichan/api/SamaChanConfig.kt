/*
 * Holds fixed site settings for one imageboard, exposed through EightChanCompatApi, and builds
 * thumbnail addresses from the static host, a board path and a post's tim value.
 */
package one.phobos.omnichan.api

import one.phobos.omnichan.models.PostImageData

class SamaChanConfig {
    companion object SamaChanApi : EightChanCompatApi {
        private val limit: Int = 5
        private val base_url: String = "https://samachan.org"
        private val static_url: String = "https://samachan.org"
        private val thumb_extension: String = ".png"

        override val baseUrl get() = base_url
        fun getStaticUrl(): String = static_url
        override val mediaUrl get() = static_url
        fun getPageLimit(): Int = limit

        fun getThumbExtension(): String = thumb_extension

        // PDFs use a shared static icon; video thumbnails are always .jpg
        override fun getThumbnailUrl(board: String, post: PostImageData): String {
            // The board path is joined with no separator, so it must carry its own slashes: board
            // "/b/", tim 123 and ext ".gif" give the static host plus "/b/thumb/123.png".
            return when (post.ext) {
                ".pdf" -> "${getStaticUrl()}/static/file.png"
                ".mp4", ".webm" -> "${getStaticUrl()}${board}thumb/${post.tim}.jpg"
                else -> "${getStaticUrl()}${board}thumb/${post.tim}${getThumbExtension()}"
            }
        }
    }
}
