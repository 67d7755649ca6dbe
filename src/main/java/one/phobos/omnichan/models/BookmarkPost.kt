/*
 * Holds one bookmarked thread with its chan, board, time, text and photo bytes.
 */
package one.phobos.omnichan.models

data class BookmarkPost(
    val id: Int,
    val position: Int,
    val chan: String,
    val board: String,
    val thread: String,
    val time: Long,
    val subject: String,
    val comment: String,
    val photo: ByteArray
)
