/*
 * RequestManager subclass whose builders and options are this module's typed subclasses. as()
 * creates GlideRequestBuilder; the asBitmap, asDrawable, load and download overrides cast the
 * superclass results to that builder, and setRequestOptions converts plain options into
 * GlideRequestOptions before storing them. GlideFragments.with and GlideImageLoader's downloadOnly
 * call reach these builders through Glide's request managers.
 */
package one.phobos.omnichan.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GlideRequests extends RequestManager {

    public GlideRequests(Glide glide, Lifecycle lifecycle,
                  RequestManagerTreeNode requestManagerTreeNode, Context context) {
        // Passes every argument unchanged to RequestManager.
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Passes the inherited fields glide and context as the builder's glide and context arguments,
        // matching the constructor's parameter order.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // These casts hold only if the superclass builds its builders through as(), which this class
        // overrides.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequestBuilder<Drawable> load(String string) {
        // Typed as a Drawable builder, the same transcode type asDrawable returns.
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Integer integer) {
        return (GlideRequestBuilder<Drawable>) super.load(integer);
    }

    @Override
    public GlideRequestBuilder<File> downloadOnly() {
        // GlideImageLoader.loadImage starts its file downloads from this builder.
        return (GlideRequestBuilder<File>) super.downloadOnly();
    }

    @Override
    public GlideRequestBuilder<File> download(Object model) {
        return (GlideRequestBuilder<File>) super.download(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Options already of this class are stored as they are.
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            // A fresh GlideRequestOptions receives toSet's settings through apply, so the stored
            // object is a converted copy rather than the caller's own.
            super.setRequestOptions(new GlideRequestOptions().apply(toSet));
        }
    }
}
