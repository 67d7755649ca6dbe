// Stand-in for BigImageViewer's Glide failure (com.github.piasy.biv.loader.glide): the exception a
// BigImageView is handed when Glide could not download the full image.
package com.github.piasy.biv.loader.glide;

import android.graphics.drawable.Drawable;

public class GlideLoaderException extends Exception {
    public GlideLoaderException(Drawable errorDrawable) {
        super("Glide failed to load the image" + (errorDrawable == null ? "" : " (error drawable " + errorDrawable + ")"));
    }
}
