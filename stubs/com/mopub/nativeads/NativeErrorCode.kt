// Stand-in for MoPub (com.mopub.nativeads.NativeErrorCode): why a native ad request failed.
package com.mopub.nativeads

enum class NativeErrorCode {
    NETWORK_NO_FILL
}
