/*
 * Forwards Glide's option and component setup to the app's GlideModule and leaves manifest parsing
 * to that module's answer. No module classes are excluded from Glide's setup. Request managers
 * come from the factory returned by getRequestManagerFactory, so each one Glide hands out is a
 * GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import one.phobos.omnichan.image.GlideModule;
import one.phobos.omnichan.image.GlideRequests;

/**
 * Written by hand in place of the class Glide's annotation processor would generate: Glide looks it
 * up by this name, runs the app's GlideModule through it and builds GlideRequests as request managers.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * One module instance receives both applyOptions and registerComponents, so any state it keeps
     * carries from one call to the other.
     */
    private final GlideModule appGlideModule = new GlideModule();

    GeneratedAppGlideModuleImpl() {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Glide calls this factory for each lifecycle it tracks, so a new GlideRequests is built
        // per Activity, Fragment or application context.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                    RequestManagerTreeNode treeNode, Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
