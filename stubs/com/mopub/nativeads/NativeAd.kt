// Stand-in for MoPub (com.mopub.nativeads.NativeAd): a loaded native ad. No ad is ever served, so none is made.
package com.mopub.nativeads

class NativeAd private constructor() {
    fun destroy() {
    }
}
