/*
 * Holds one extra image's dimensions, file details and hash as a PostImageData, each defaulting to
 * 0 or empty; only thumbnail_string, image_string and fileInfo can be reassigned.
 */
package one.phobos.omnichan.models

data class ExtraImage(
        override val tn_h: Int = 0,
        override val tn_w: Int = 0,
        override val h: Int = 0,
        override val w: Int = 0,
        override val filename: String = "",
        override val ext: String = "",
        override val tim: String = "",
        override val md5: String = "",
        override var thumbnail_string: String = "",
        override var image_string: String = "",
        override val fsize: Int = 0,
        override var fileInfo: String = ""
): PostImageData
