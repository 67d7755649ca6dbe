// Stand-in for BigImageViewer's loader contract (com.github.piasy.biv.loader): fetches a full image
// into a local file for a request id, shows a thumbnail view, and cancels a request.
package com.github.piasy.biv.loader;

import android.net.Uri;
import android.view.View;

import com.github.piasy.biv.view.BigImageView;

import java.io.File;

public interface ImageLoader {
    void loadImage(int requestId, Uri uri, Callback callback);

    /** imageType is one of SubsamplingScaleImageView's SCALE_TYPE_* values. */
    View showThumbnail(BigImageView parent, Uri thumbnail, int imageType);

    void cancel(int requestId);

    interface Callback {
        void onCacheHit(File image);

        void onStart();

        void onProgress(int progress);

        void onFinish();

        void onSuccess(File image);

        void onFail(Exception error);
    }
}
