package one.phobos.omnichan.image;

import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

/** This class provides easy integration with the support fragment package. */
public final class GlideFragments {

  /** Returns the request manager bound to the given fragment. */
  public static GlideRequests with(Fragment fragment) {
    // The cast holds only if Glide hands back a GlideRequests; any other manager type throws
    // ClassCastException here.
    return (GlideRequests) Glide.with(fragment);
  }

}
