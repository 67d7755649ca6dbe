package one.phobos.omnichan.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Request manager whose builders are GlideRequestBuilder and whose stored options are always
 * GlideRequestOptions.
 */
public class GlideRequests extends RequestManager {

    @Override
    public RequestBuilder load(Uri uri) {
        return loadUriRequest(uri);
    }

    @Override
    public RequestBuilder as(Class resourceClass) {
        return asTypeBuilder(resourceClass);
    }

    @Override
    public RequestBuilder load(Integer integer) {
        return loadIntegerRequest(integer);
    }

    @Override
    public RequestBuilder download(Object model) {
        return loadObjectRequest(model);
    }

    @Override
    public RequestBuilder load(String string) {
        return loadStringRequest(string);
    }

    @Override
    public RequestBuilder asBitmap() {
        return bitmapRequest();
    }

    @Override
    public RequestBuilder asDrawable() {
        return drawableRequest();
    }

    @Override
    public RequestBuilder downloadOnly() {
        return fileRequest();
    }

    public GlideRequests(Glide glide, Lifecycle lifecycle,
                  RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    public <ResourceType> GlideRequestBuilder<ResourceType> asTypeBuilder(Class<ResourceType> resourceClass) {
        // Passes the inherited fields glide and context as the builder's glide and context arguments,
        // matching the constructor's parameter order.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    public GlideRequestBuilder<Bitmap> bitmapRequest() {
        // These casts hold only if the superclass builds its builders through as(), which routes
        // to asTypeBuilder.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    public GlideRequestBuilder<Drawable> drawableRequest() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    public GlideRequestBuilder<Drawable> loadStringRequest(String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    public GlideRequestBuilder<Drawable> loadUriRequest(Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    public GlideRequestBuilder<Drawable> loadIntegerRequest(Integer integer) {
        return (GlideRequestBuilder<Drawable>) super.load(integer);
    }

    public GlideRequestBuilder<File> fileRequest() {
        return (GlideRequestBuilder<File>) super.downloadOnly();
    }

    public GlideRequestBuilder<File> loadObjectRequest(Object model) {
        // Object models give a File builder here, unlike the Drawable builders returned by the
        // string, Uri and integer loaders.
        return (GlideRequestBuilder<File>) super.download(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Plain RequestOptions are copied into a new GlideRequestOptions, so the casts in its
        // typed wrappers hold later. Options that already have that type are stored as given.
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(toSet));
        }
    }
}
