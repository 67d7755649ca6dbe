package one.phobos.omnichan.image;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Builder that keeps chained calls typed as GlideRequestBuilder with the same transcode type. Raw
 * overrides forward to typed wrappers, and the wrappers call the superclass.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    @Override
    public RequestBuilder load(Uri uri) {
        // loadUri calls super.load, not this.load; that choice is what keeps these overrides from
        // recursing.
        return loadUri(uri);
    }

    @Override
    public RequestBuilder apply(RequestOptions requestOptions) {
        return applyRequest(requestOptions);
    }

    @Override
    public RequestBuilder load(Integer path) {
        return loadResource(path);
    }

    @Override
    public RequestBuilder load(String path) {
        return loadString(path);
    }

    @Override
    public RequestBuilder load(byte[] path) {
        return loadBytes(path);
    }

    /**
     * Package-private, so outside code gets instances only through GlideRequests.asTypeBuilder.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> applyRequest(RequestOptions requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (GlideRequestBuilder<TranscodeType>) super.listener(listener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumb) {
        return (GlideRequestBuilder<TranscodeType>) super.thumbnail(thumb);
    }

    /**
     * The typed loaders below pick the superclass overload by static argument type. For example,
     * loadString reaches super.load(String), not this catch-all.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> load(Object object) {
        return (GlideRequestBuilder<TranscodeType>) super.load(object);
    }

    public GlideRequestBuilder<TranscodeType> loadString(String path) {
        return (GlideRequestBuilder<TranscodeType>) super.load(path);
    }

    public GlideRequestBuilder<TranscodeType> loadUri(Uri path) {
        return (GlideRequestBuilder<TranscodeType>) super.load(path);
    }

    public GlideRequestBuilder<TranscodeType> loadResource(Integer path) {
        return (GlideRequestBuilder<TranscodeType>) super.load(path);
    }

    public GlideRequestBuilder<TranscodeType> loadBytes(byte[] path) {
        return (GlideRequestBuilder<TranscodeType>) super.load(path);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }
}
