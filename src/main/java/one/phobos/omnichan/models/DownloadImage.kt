/*
 * Pairs thumbnail and photo strings with a selection flag that toggle() flips.
 */
package one.phobos.omnichan.models

data class DownloadImage(
    val thumbnail: String,
    val photo: String,
    var selected: Boolean
) {
    fun toggle() {
        selected = !selected
    }
}
