package one.phobos.omnichan.models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills this class from JSON, mapping the keys com and sub onto comment and subject and every
 * other key onto the property of the same name. Because every parameter has a default, Kotlin also
 * emits a no-argument constructor, so keys missing from the JSON keep these defaults. The defaults
 * for h and w copy tn_h and tn_w once at construction, so FourChanPost(tn_h = 125, tn_w = 250)
 * gets h 125 and w 250, while later changes to tn_h leave h alone. The generated equals and
 * hashCode include the var properties and mutable sets.
 */
data class FourChanPost(
    @SerializedName("com") override val comment: String = "",
    override val closed: Int = 0,
    override var id_color: Pair<Int, Int> = Pair(0, 0),
    override val country: String = "",
    override val sticky: Int = 0,
    override val id: String = "",
    override val no: String = "",
    override var name: String = "Anonymous",
    override var trip: String = "",
    override val spoiler: Int = 0,
    override val semantic_url: String = "",
    override val custom_spoiler: Int = 0,
    override var spoiler_thumbnail: String = "",
    @SerializedName("sub") override var subject: String = "",
    override val tim: String = "",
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
    override var h: Int = tn_h,
    override var w: Int = tn_w,
    override val archived_on: Long = 0L,
    override val filename: String = "",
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
