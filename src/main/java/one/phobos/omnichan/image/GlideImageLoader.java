/*
 * Adapts Glide to BigImageView's ImageLoader interface. loadImage downloads a URI to a file with
 * Glide's downloadOnly request and relays the target's events to the viewer's callback.
 * showThumbnail inflates an ImageView and loads the URI straight into it. Download targets are
 * kept in a concurrent map keyed by request id, so a new load or a cancel for an id first clears
 * that id's earlier target. Progress events depend on GlideProgressSupport, which the constructor
 * initialises with the Glide instance and the optional OkHttp client before any request is made.
 */
package one.phobos.omnichan.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.loader.ImageLoader;
import com.github.piasy.biv.loader.glide.GlideLoaderException;
import com.github.piasy.biv.loader.glide.GlideProgressSupport;
import com.github.piasy.biv.loader.glide.ImageDownloadTarget;
import com.github.piasy.biv.view.BigImageView;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

import one.phobos.omnichan.R;

public final class GlideImageLoader implements ImageLoader {

    private final RequestManager glide;

    /**
     * Entries leave only through cancelLoad, so a finished download's target stays here until its
     * id is reused or cancelled.
     */
    private final ConcurrentHashMap<Integer, ImageDownloadTarget> callbacks = new ConcurrentHashMap<>();

    private GlideImageLoader(Context context, OkHttpClient okHttpClient) {
        GlideProgressSupport.init(Glide.get(context), okHttpClient);
        glide = Glide.with(context);
    }

    public static GlideImageLoader create(Context context) {
        // Passes a null client to the two-argument factory.
        return create(context, null);
    }

    public static GlideImageLoader create(Context context, OkHttpClient okHttpClient) {
        return new GlideImageLoader(context, okHttpClient);
    }

    @Override
    public void loadImage(int requestId, Uri uri, ImageLoader.Callback callback) {
        final ImageDownloadTarget target = new ImageDownloadTarget(uri.toString()) {
            @Override
            public void onResourceReady(File resource, Transition<? super File> glideAnimation) {
                super.onResourceReady(resource, glideAnimation);
                // Every ready file is reported as a cache hit and then as a success, whether or
                // not it came over the network.
                callback.onCacheHit(resource);
                callback.onSuccess(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                callback.onFail(new GlideLoaderException(errorDrawable));
            }

            @Override
            public void onDownloadStart() {
                callback.onStart();
            }

            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onDownloadFinish() {
                callback.onFinish();
            }
        };

        // Clearing any earlier target for this id before registering the new one stops an older
        // download for the same id from delivering into this callback.
        cancelLoad(requestId);
        putCallback(requestId, target);

        // The download goes into the target rather than a view, so the result is the file handed
        // to onResourceReady.
        glide.downloadOnly()
                .load(uri)
                .into(target);
    }

    private void putCallback(int requestId, ImageDownloadTarget callback) {
        callbacks.put(requestId, callback);
    }

    /**
     * Removes the target before clearing it; an id with no target is a no-op.
     */
    private void cancelLoad(int requestId) {
        ImageDownloadTarget callback = callbacks.remove(requestId);
        if (callback != null) {
            glide.clear(callback);
        }
    }

    @Override
    public View showThumbnail(BigImageView parent, Uri uri, final int imageType) {
        // Inflated with attachToRoot false, so the caller decides where the returned view is
        // added.
        ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.image_view, parent, false);
        // Other image types keep the scale type set in the layout.
        switch (imageType) {
            case SubsamplingScaleImageView.SCALE_TYPE_START:
                imageView.setScaleType(ImageView.ScaleType.FIT_START);//fixed as top
                break;
            case SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE:
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP:
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            default:
                break;
        }
        // Uses a normal load, not downloadOnly, so Glide decodes the image for the view.
        glide.load(uri).into(imageView);
        return imageView;
    }

    @Override
    public void cancel(int requestId) {
        cancelLoad(requestId);
    }
}
