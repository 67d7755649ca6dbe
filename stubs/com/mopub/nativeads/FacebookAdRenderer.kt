// Stand-in for MoPub's Facebook adapter (com.mopub.nativeads.FacebookAdRenderer): the renderer for Facebook native ads, laid out by a ViewBinder (no ad is served, so it never renders one).
package com.mopub.nativeads

class FacebookAdRenderer(private val viewBinder: ViewBinder) : MoPubAdRenderer
