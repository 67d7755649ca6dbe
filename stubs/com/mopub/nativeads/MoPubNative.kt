// Stand-in for MoPub (com.mopub.nativeads.MoPubNative): a native ad loader that is never filled; each request reports NETWORK_NO_FILL on the main thread.
package com.mopub.nativeads

import android.content.Context
import android.os.Handler
import android.os.Looper

class MoPubNative(context: Context, adUnitId: String, listener: MoPubNativeNetworkListener) {
    private var listener: MoPubNativeNetworkListener? = listener
    private val renderers = ArrayList<MoPubAdRenderer>()

    interface MoPubNativeNetworkListener {
        fun onNativeLoad(nativeAd: NativeAd)
        fun onNativeFail(errorCode: NativeErrorCode)
    }

    fun registerAdRenderer(renderer: MoPubAdRenderer) {
        renderers.add(renderer)
    }

    fun makeRequest() {
        val l = listener ?: return
        Handler(Looper.getMainLooper()).post { l.onNativeFail(NativeErrorCode.NETWORK_NO_FILL) }
    }

    // A destroyed loader reports nothing more.
    fun destroy() {
        listener = null
        renderers.clear()
    }
}
