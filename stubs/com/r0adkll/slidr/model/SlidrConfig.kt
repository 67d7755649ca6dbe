// Stand-in for Slidr (com.r0adkll.slidr.model.SlidrConfig): when a slid screen closes (drag distance as a share of its height, fling speed in px/s).
package com.r0adkll.slidr.model

class SlidrConfig private constructor(builder: Builder) {
    val velocityThreshold = builder.velocityThreshold
    val distanceThreshold = builder.distanceThreshold
    val touchSize = builder.touchSize
    val scrimEndAlpha = builder.scrimEndAlpha
    val position = builder.position

    class Builder {
        internal var velocityThreshold = 5F
        internal var distanceThreshold = 0.25F
        internal var touchSize = 0F
        internal var scrimEndAlpha = 0F
        /**
         * Slidr's builder starts at LEFT, but this one starts at VERTICAL. The SliderPanel here
         * never reads position or touchSize.
         */
        internal var position = SlidrPosition.VERTICAL

        fun velocityThreshold(threshold: Float): Builder { velocityThreshold = threshold; return this }
        fun distanceThreshold(threshold: Float): Builder { distanceThreshold = threshold; return this }
        fun touchSize(size: Float): Builder { touchSize = size; return this }
        fun scrimEndAlpha(alpha: Float): Builder { scrimEndAlpha = alpha; return this }
        fun position(position: SlidrPosition): Builder { this.position = position; return this }

        fun build(): SlidrConfig = SlidrConfig(this)
    }
}
