// Stand-in for MoPub (com.mopub.nativeads.MoPubAdRenderer): a renderer that native ad loaders and adapters register.
package com.mopub.nativeads

interface MoPubAdRenderer
