/*
 * Holds one post read from JSON by Gson as an implementation of Post; the keys "com", "locked" and
 * "sub" fill comment, closed and subject. Every property has a default, so any key missing from
 * the input keeps that default.
 */
package one.phobos.omnichan.models

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin also emits a no-argument constructor. The
 * full-size h and w default to the thumbnail size given in the same call: EightChanPost(tn_h =
 * 120, tn_w = 90) gives h = 120 and w = 90, while omitting all four leaves them 0. The var
 * properties, such as formattedComment, timeStamp and postreplies, can be set after construction.
 * As a data class, equality and copy cover every property.
 */
data class EightChanPost (
        @SerializedName("com")
        override val comment: String = "",
        @SerializedName("locked")
        override val closed: Int = 0,
        override val country: String = "",
        override val sticky: Int = 0,
        override var id_color: Pair<Int, Int> = Pair(0, 0),
        override val id: String = "",
        override val no: String = "",
        override val time: Long = 0,
        override val last_modified: Long = 0,
        override var name: String = "Anonymous",
        override var trip: String = "",
        override val spoiler: Int = 0,
        override val semantic_url: String = "",
        override val custom_spoiler: Int = 0,
        override var spoiler_thumbnail: String = "",
        @SerializedName("sub")
        override var subject: String = "",
        override val tim: String = "",
        override var timeStamp: CharSequence = "",
        override val ext: String = "jpg",
        override val replies: Int = 0,
        override val archived_on: Long = 0,
        override val images: Int = 0,
        override val unique_ips: Int = 0,
        override val omitted_images: Int = 0,
        override var postreplies: MutableSet<String> = mutableSetOf(),
        override val embed: String = "",
        override var tn_h: Int = 0, // thumbnail height
        override var tn_w: Int = 0, // thumbnail width
        override var h: Int = tn_h, // fullsize image height
        override var w: Int = tn_w, // fullsize image width
        override val filename: String = "",
        override val resto: String = "",
        override var formattedComment: CharSequence = "",
        override val extra_files: List<ExtraImage> = emptyList(),
        override var image_string: String = "",
        override var thumbnail_string: String = "",
        override var troll_country: String = "",
        override val country_name: String = "",

        override val multiImage: Boolean = true,
        override var repliesTo: MutableSet<String> = mutableSetOf(),
        override var md5: String = "",
        override val fsize: Int = 0,
        override var fileInfo: String = "" ) : Post
