/*
 * A board list entry that resolves its chan string to a ChanEnum, which supplies its icon and
 * display name.
 */
package one.phobos.omnichan.models

import one.phobos.omnichan.api.ChanEnum

data class ChanBoardListItem(
    val position: Int,
    val board: String,
    val title: String,
    val chan: String
) {
    val chanEnum = ChanEnum.fromName(chan)
    val favicon = chanEnum.iconRes
    val chanName = chanEnum.title

    override fun toString(): String {
        // An empty title gives only the board, so "b" with "" prints "b".
        return if (this.title != "") {
            "${this.board} - ${this.title}"
        } else {
            this.board
        }
    }
}
