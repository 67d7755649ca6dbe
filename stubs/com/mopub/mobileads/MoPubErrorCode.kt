// Stand-in for MoPub (com.mopub.mobileads.MoPubErrorCode): why a rewarded video failed.
package com.mopub.mobileads

/**
 * Only a subset of MoPub's codes.
 */
enum class MoPubErrorCode {
    NO_CONNECTION, NETWORK_TIMEOUT, NO_FILL, NETWORK_NO_FILL
}
