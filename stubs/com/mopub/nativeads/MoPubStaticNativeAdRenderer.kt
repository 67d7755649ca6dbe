// Stand-in for MoPub (com.mopub.nativeads.MoPubStaticNativeAdRenderer): the renderer for MoPub native ads, laid out by a ViewBinder (no ad is served, so it never renders one).
package com.mopub.nativeads

class MoPubStaticNativeAdRenderer(private val viewBinder: ViewBinder) : MoPubAdRenderer
