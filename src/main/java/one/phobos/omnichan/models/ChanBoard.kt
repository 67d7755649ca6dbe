/*
 * Describes a board with an optional title and description; sfw defaults to false.
 */
package one.phobos.omnichan.models

data class ChanBoard(
    val board: String,
    val title: String?,
    val desc: String?,
    val sfw: Boolean = false
)
