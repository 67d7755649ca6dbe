/*
 * Describes one post from any supported chan. It pairs read-only API fields with several var
 * fields whose values can be replaced after construction, such as formatted text, reply sets and
 * image strings. It extends PostImageData, so a post can go to code that needs only its file
 * fields. Several inherited fields are redeclared as var, which makes them writable on posts.
 */
package one.phobos.omnichan.models

/**
 * One post of any chan; FourChanPost, EightChanPost and FourTwentyPost implement it.
 */
interface Post : PostImageData {
    val comment: String
    val closed: Int
    val country: String
    val sticky: Int
    var id_color: Pair<Int, Int>
    val id: String
    val no: String
    val time: Long
    val last_modified: Long
    var name: String
    var trip: String
    val spoiler: Int
    val semantic_url: String
    val custom_spoiler: Int
    var spoiler_thumbnail: String
    var subject: String
    override val tim: String
    var timeStamp: CharSequence
    override val ext: String
    val replies: Int
    val archived_on: Long
    val images: Int
    val unique_ips: Int
    val omitted_images: Int
    var postreplies: MutableSet<String>
    val embed: String
    override var tn_h: Int
    override var tn_w: Int
    override var h: Int
    override var w: Int
    override val filename: String
    val resto: String
    var formattedComment: CharSequence
    /**
     * Nullable, unlike the reply sets, so readers must handle a post that has no list at all.
     */
    val extra_files: List<ExtraImage>?
    override var image_string: String
    override var thumbnail_string: String
    var troll_country: String
    val country_name: String
    val multiImage: Boolean
    var repliesTo: MutableSet<String>
    override var md5: String
    override val fsize: Int
    override var fileInfo: String
}
