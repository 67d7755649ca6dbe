// Stand-in for MoPub (com.mopub.nativeads.ViewBinder): which views of an ad layout take the ad's parts.
package com.mopub.nativeads

/**
 * Unlike MoPub's ViewBinder, which also carries an extras map filled through addExtra, this one
 * holds only the layout id and these six view ids.
 */
class ViewBinder private constructor(builder: Builder) {
    val layoutId = builder.layoutId
    val titleId = builder.titleId
    val textId = builder.textId
    val mainImageId = builder.mainImageId
    val iconImageId = builder.iconImageId
    val callToActionId = builder.callToActionId
    val privacyInformationIconImageId = builder.privacyInformationIconImageId

    class Builder(internal val layoutId: Int) {
        internal var titleId = 0
        internal var textId = 0
        internal var mainImageId = 0
        internal var iconImageId = 0
        internal var callToActionId = 0
        internal var privacyInformationIconImageId = 0

        fun titleId(id: Int): Builder { titleId = id; return this }
        fun textId(id: Int): Builder { textId = id; return this }
        fun mainImageId(id: Int): Builder { mainImageId = id; return this }
        fun iconImageId(id: Int): Builder { iconImageId = id; return this }
        fun callToActionId(id: Int): Builder { callToActionId = id; return this }
        fun privacyInformationIconImageId(id: Int): Builder { privacyInformationIconImageId = id; return this }

        fun build(): ViewBinder = ViewBinder(this)
    }
}
