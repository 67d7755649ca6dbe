// Stand-in for MoPub (com.mopub.nativeads.MoPubNativeAdPositioning): server positioning (the ad server says where ads go; with none, none are placed).
package com.mopub.nativeads

object MoPubNativeAdPositioning {
    class MoPubServerPositioning

    fun serverPositioning(): MoPubServerPositioning = MoPubServerPositioning()
}
