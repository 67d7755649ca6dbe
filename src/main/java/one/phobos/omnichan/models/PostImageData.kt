package one.phobos.omnichan.models

/**
 * The image fields a post or an extra file carries; the chan APIs build URLs from them.
 */
interface PostImageData {
    val tn_h: Int
    val tn_w: Int
    val h: Int
    val w: Int
    val filename: String
    val ext: String
    /**
     * ext includes the dot, so tim + ext gives a file name such as "1500000000000.png".
     */
    val tim: String
    val md5: String
    var thumbnail_string: String
    var image_string: String
    val fsize: Int
    var fileInfo: String
}
