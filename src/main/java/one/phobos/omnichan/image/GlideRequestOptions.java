/*
 * Subclass of Glide's RequestOptions that overrides chaining setters only to narrow their return
 * type, so a chain started here stays typed as GlideRequestOptions. Each override calls the
 * superclass and casts what it returns; the cast holds while that result is this object or a clone
 * of it. GlideRequests.setRequestOptions converts any plain RequestOptions into this class through
 * apply, so options installed on that manager end up as this type. Setters not overridden here
 * still return plain RequestOptions, which ends the narrowed chain.
 */
package one.phobos.omnichan.image;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Options subclass that keeps chained calls typed as GlideRequestOptions.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public GlideRequestOptions clone() {
        // The cast holds while the superclass clone keeps the runtime class.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final GlideRequestOptions onlyRetrieveFromCache(boolean flag) {
        // When true, loads are limited to data already cached.
        return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public final GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public final GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    public final GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    public final GlideRequestOptions override(int width, int height) {
        // Sets the target size in pixels instead of taking it from the view.
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public final GlideRequestOptions placeholder(int resourceId) {
        // Takes a drawable resource id shown while the load runs.
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    /**
     * The key becomes part of Glide's cache key, so a new signature makes earlier cache entries
     * miss.
     */
    @Override
    public final GlideRequestOptions signature(Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    @Override
    public final GlideRequestOptions autoClone() {
        // Once auto-clone is on, later setters can return a copy, so callers must keep each
        // returned value rather than reuse the original reference.
        return (GlideRequestOptions) super.autoClone();
    }

    /**
     * The generic signature makes option and value agree in type.
     */
    @Override
    public final <T> GlideRequestOptions set(Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public final GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    public final GlideRequestOptions format(DecodeFormat decodeFormat) {
        return (GlideRequestOptions) super.format(decodeFormat);
    }

    @Override
    public final GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    @Override
    public final GlideRequestOptions disallowHardwareConfig() {
        return (GlideRequestOptions) super.disallowHardwareConfig();
    }

    @Override
    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    @Override
    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    /**
     * Accepts only Bitmap transformations.
     */
    @Override
    public final GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        // The transformation is applied to decoded Bitmaps.
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    public final GlideRequestOptions apply(RequestOptions other) {
        // Copies the settings made on other onto this object; GlideRequests relies on this to
        // convert plain options.
        return (GlideRequestOptions) super.apply(other);
    }

    @Override
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    @Override
    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }
}
