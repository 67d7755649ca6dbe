// Stand-in for BigImageViewer's entry point (com.github.piasy.biv): holds the one ImageLoader that
// every BigImageView fetches its thumbnail and full image through.
package com.github.piasy.biv;

import com.github.piasy.biv.loader.ImageLoader;

public final class BigImageViewer {
    private static volatile ImageLoader sImageLoader;

    private BigImageViewer() {
    }

    public static void initialize(ImageLoader imageLoader) {
        sImageLoader = imageLoader;
    }

    /**
     * Gives null before initialize in this stub; BigImageViewer throws instead.
     */
    public static ImageLoader imageLoader() {
        return sImageLoader;
    }
}
