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
 * Options subclass that keeps chained calls typed as GlideRequestOptions. Each raw override
 * forwards to a typed wrapper, and the wrapper calls the superclass method directly. The wrapper
 * must use super rather than this, or the pair would call each other forever.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public RequestOptions a(int resourceId) {
        // placeholder calls super.a, not this.a, which is what stops this from looping back here.
        return placeholder(resourceId);
    }

    @Override
    public RequestOptions format(DecodeFormat format) {
        return decodeFormat(format);
    }

    @Override
    public RequestOptions set(Option option, Object value) {
        return option(option, value);
    }

    @Override
    public RequestOptions a(Transformation transformation) {
        return transform(transformation);
    }

    @Override
    public RequestOptions signature(Key key) {
        return encoder(key);
    }

    @Override
    public RequestOptions decode(Class resourceClass) {
        return resourceClass(resourceClass);
    }

    @Override
    public RequestOptions b(boolean flag) {
        return onlyRetrieveFromCache(flag);
    }

    @Override
    public RequestOptions c() {
        return autoClone();
    }

    @Override
    public RequestOptions c(boolean flag) {
        return useAnimationPool(flag);
    }

    /**
     * Cloning goes through autoClone, the same path as c().
     */
    @Override
    public Object clone() {
        return autoClone();
    }

    @Override
    public RequestOptions f() {
        return useUnlimitedSourceGeneratorsPool();
    }

    @Override
    public RequestOptions g() {
        return disallowHardwareConfig();
    }

    @Override
    public RequestOptions h() {
        return dontAnimate();
    }

    @Override
    public RequestOptions i() {
        return dontTransform();
    }

    @Override
    public RequestOptions j() {
        return skipMemoryCache();
    }

    @Override
    public RequestOptions k() {
        return centerCrop();
    }

    @Override
    public RequestOptions l() {
        return fitCenter();
    }

    /**
     * Every cast in these wrappers assumes the superclass call returns an object of this class,
     * either this instance or a copy of it.
     */
    @Override
    public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final GlideRequestOptions onlyRetrieveFromCache(boolean flag) {
        return (GlideRequestOptions) super.b(flag);
    }

    @Override
    public final GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public final GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    public final GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.c(flag);
    }

    @Override
    public final GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    public final GlideRequestOptions placeholder(int resourceId) {
        return (GlideRequestOptions) super.a(resourceId);
    }

    public final GlideRequestOptions encoder(Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    public final GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.c();
    }

    /**
     * The generic signature makes option and value agree in type. The raw set override above hands
     * any pair through without that check.
     */
    public final <T> GlideRequestOptions option(Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    public final GlideRequestOptions resourceClass(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    public final GlideRequestOptions decodeFormat(DecodeFormat decodeFormat) {
        return (GlideRequestOptions) super.format(decodeFormat);
    }

    @Override
    public final GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    public final GlideRequestOptions useUnlimitedSourceGeneratorsPool() {
        return (GlideRequestOptions) super.f();
    }

    public final GlideRequestOptions disallowHardwareConfig() {
        return (GlideRequestOptions) super.g();
    }

    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.h();
    }

    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.i();
    }

    public final GlideRequestOptions skipMemoryCache() {
        return (GlideRequestOptions) super.j();
    }

    /**
     * Accepts only Bitmap transformations. The raw a(Transformation) override passes any
     * transformation through the unchecked conversion.
     */
    public final GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    /**
     * GlideRequests relies on this to turn plain options into this type before storing them.
     */
    @Override
    public final GlideRequestOptions apply(RequestOptions other) {
        return (GlideRequestOptions) super.apply(other);
    }

    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.k();
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.l();
    }
}
