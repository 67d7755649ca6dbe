// Stand-in for BigImageViewer's Glide download target (com.github.piasy.biv.loader.glide): a
// SimpleTarget<File> that asks GlideProgressSupport for its URL's download progress while it loads.
package com.github.piasy.biv.loader.glide;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

public abstract class ImageDownloadTarget extends SimpleTarget<File>
        implements GlideProgressSupport.ProgressListener {
    private final String mUrl;

    public ImageDownloadTarget(String url) {
        mUrl = url;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
        GlideProgressSupport.expect(mUrl, this);
    }

    @Override
    public void onResourceReady(File resource, Transition<? super File> transition) {
        GlideProgressSupport.forget(mUrl);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        GlideProgressSupport.forget(mUrl);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        super.onLoadCleared(placeholder);
        GlideProgressSupport.forget(mUrl);
    }
}
