/*
 * Holds one imageboard post as a Post, with Gson reading the JSON keys filename, com and sub into
 * tim, comment and subject, and other keys into properties of the same name. The var properties,
 * such as formattedComment, timeStamp, repliesTo and postreplies, can be filled or changed after
 * parsing.
 */
package one.phobos.omnichan.models

import com.google.gson.annotations.SerializedName

/**
 * Only tim lacks a default, so a Kotlin call needs just that. h and w can default to tn_h and tn_w
 * only because those parameters come earlier: tn_h = 125 and tn_w = 250 give h = 125 and w = 250.
 * Gson skips the transient filename.
 */
data class FourTwentyPost(
        @SerializedName("filename") override val tim: String,
        @SerializedName("com") override val comment: String = "",
        override val closed: Int = 0,
        override var id_color: Pair<Int,Int> = Pair(0, 0),
        override val country: String = "",
        override val sticky: Int = 0,
        override val id: String = "",
        override val no: String = "",
        override var name: String = "Anonymous",
        override var trip: String = "",
        override val spoiler: Int = 0,
        override val custom_spoiler: Int = 0,
        override var spoiler_thumbnail: String = "",
        override val semantic_url: String = "",
        @SerializedName("sub") override var subject: String = "",
        override var timeStamp: CharSequence = "",
        override val time: Long = 0L,
        override val last_modified: Long = 0L,
        override val ext: String = "jpg",
        override val replies: Int = 0,
        override val images: Int = 0,
        override val unique_ips: Int = 0,
        override val omitted_images: Int = 0,
        override var postreplies: MutableSet<String> = mutableSetOf(),
        override var tn_h: Int = 0,
        override var tn_w: Int = 0,
        // Full size falls back to the thumbnail size
        override var h: Int = tn_h,
        override var w: Int = tn_w,
        override val archived_on: Long = 0L,
        @Transient override val filename: String = "",
        override val resto: String = "",
        override var image_string: String = "",
        override var thumbnail_string: String = "",
        override var formattedComment: CharSequence = "",
        override var troll_country: String = "",
        override val country_name: String = "",
        override val embed: String = "",
        override val multiImage: Boolean = false,
        override val extra_files: List<ExtraImage>? = null,
        override var repliesTo: MutableSet<String> = mutableSetOf(),
        override var md5: String = "",
        override val fsize: Int = 0,
        override var fileInfo: String = ""
) : Post
