/*
 * Narrows the return types of RequestBuilder's chaining methods to this class by calling the
 * superclass and casting the result, so chains stay typed. Each cast succeeds only while the
 * superclass method returns an object of this class, such as this builder itself or a clone of it.
 * GlideRequests.as is the place that creates these builders.
 */
package one.phobos.omnichan.image;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Builder that keeps chained calls typed as GlideRequestBuilder with the same transcode type.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so outside code gets instances only through GlideRequests.as.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        // The requestManager passed by GlideRequests.as is that manager itself.
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        // The options passed in may be plain RequestOptions; only the builder's type is narrowed
        // here.
        return (GlideRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (GlideRequestBuilder<TranscodeType>) super.listener(listener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumb) {
        // The thumbnail builder may be any RequestBuilder with the same transcode type, not only
        // this class.
        return (GlideRequestBuilder<TranscodeType>) super.thumbnail(thumb);
    }

    /**
     * The typed loaders below pick the superclass overload by static argument type. For example,
     * load(String) reaches super.load(String), not this catch-all.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> load(Object object) {
        return (GlideRequestBuilder<TranscodeType>) super.load(object);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(String path) {
        return (GlideRequestBuilder<TranscodeType>) super.load(path);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Uri path) {
        return (GlideRequestBuilder<TranscodeType>) super.load(path);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Integer path) {
        // Glide treats an Integer model as an Android resource id.
        return (GlideRequestBuilder<TranscodeType>) super.load(path);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(byte[] path) {
        return (GlideRequestBuilder<TranscodeType>) super.load(path);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // The cast holds while the superclass clone keeps the runtime class of this builder.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }
}
