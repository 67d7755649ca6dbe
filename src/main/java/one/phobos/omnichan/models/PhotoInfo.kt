/*
 * Describes one media attachment from a post or an extra image, and derives its extension, kind,
 * downloadability and display name once at construction. The kind decides the other two derived
 * values. Instances travel between Android components as a Parcelable, writing and reading four
 * fields in a fixed order.
 */
package one.phobos.omnichan.models

import android.os.Parcel
import android.os.Parcelable

data class PhotoInfo(
        val thumbnailUrl: String,
        val photoUrl: String,
        val filename: String,
        val galleryPosition: Int
) : Parcelable {

    val extension: String = photoUrl.split(".").last()

    /**
     * Checks run in order, so an ad marker wins first, and a URL like "embed-x.mp4" is classed
     * WEBM before the embed check is reached.
     */
    val type: Int = when {
        thumbnailUrl == "ad" -> AD
        extension == "webm" || extension == "mp4" -> WEBM
        extension == "gif" -> GIF
        photoUrl.startsWith("embed-") -> EMBED
        photoUrl.startsWith("https://img.youtube") -> EMBED
        else -> PHOTO
    }

    /**
     * Ads, embeds and GIFs are never downloadable.
     */
    val downloadable: Boolean = type == PHOTO || type == WEBM

    /**
     * Photos, videos and GIFs get filename plus extension, e.g. "cat" and "png" give "cat.png".
     */
    val prettyName: String = when(type) {
        AD -> "Advertisement"
        EMBED -> if(photoUrl.startsWith("embed-")) "Embedded Video" else "YouTube Video"
        else -> "$filename.$extension"
    }


    constructor(post: Post, galleryPosition: Int) : this(post.thumbnail_string, post.image_string, post.filename, galleryPosition)
    constructor(file: ExtraImage, galleryPosition: Int) : this(file.thumbnail_string, file.image_string, file.filename, galleryPosition)
    /**
     * Reads in exactly the order writeToParcel writes: thumbnail, photo, filename, then position.
     */
    constructor(source: Parcel) : this(source.readString(), source.readString(), source.readString(), source.readInt())

    override fun describeContents() = 0

    /**
     * A null parcel is silently skipped, so nothing is written.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(thumbnailUrl)
        parcel?.writeString(photoUrl)
        parcel?.writeString(filename)
        parcel?.writeInt(galleryPosition)
    }

    companion object {
        val AD = 1
        val WEBM = 2
        val EMBED = 3
        val PHOTO = 4
        val GIF = 5

        /**
         * The "ad" thumbnail forces type AD; position -1 marks it as outside the gallery.
         */
        fun AD_INFO(): PhotoInfo {
            return PhotoInfo("ad", "ad", "ad", -1)
        }

        @JvmField @Suppress("unused")
        val CREATOR: Parcelable.Creator<PhotoInfo> = object : Parcelable.Creator<PhotoInfo> {
            override fun createFromParcel(source: Parcel): PhotoInfo = PhotoInfo(source)
            override fun newArray(size: Int): Array<PhotoInfo?> = arrayOfNulls(size)
        }
    }
}
