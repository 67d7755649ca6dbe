// Stand-in for BigImageViewer's view (com.github.piasy.biv.view): a FrameLayout whose attribute
// customSsivId names its SubsamplingScaleImageView child. showImage shows the loader's thumbnail view,
// downloads the full image through the loader (progress to the indicator) and hands the file to the
// SubsamplingScaleImageView, dropping the thumbnail once that has drawn.
package com.github.piasy.biv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.indicator.ProgressIndicator;
import com.github.piasy.biv.loader.ImageLoader;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import one.phobos.omnichan.R;

public class BigImageView extends FrameLayout {
    private static final AtomicInteger NEXT_REQUEST_ID = new AtomicInteger(1);

    private final int mRequestId = NEXT_REQUEST_ID.getAndIncrement();
    private final int mCustomSsivId;
    private final ImageLoader mImageLoader;
    private SubsamplingScaleImageView mImageView;
    private View mThumbnailView;
    private ProgressIndicator mProgressIndicator;
    private View mProgressIndicatorView;

    private final ImageLoader.Callback mCallback = new ImageLoader.Callback() {
        @Override
        public void onCacheHit(File image) {
        }

        @Override
        public void onStart() {
            if (mProgressIndicator != null) {
                mProgressIndicatorView = mProgressIndicator.getView(BigImageView.this);
                if (mProgressIndicatorView != null && mProgressIndicatorView.getParent() == null) {
                    addView(mProgressIndicatorView);
                }
                mProgressIndicator.onStart();
            }
        }

        @Override
        public void onProgress(int progress) {
            if (mProgressIndicator != null) {
                mProgressIndicator.onProgress(progress);
            }
        }

        @Override
        public void onFinish() {
            if (mProgressIndicator != null) {
                mProgressIndicator.onFinish();
            }
        }

        @Override
        public void onSuccess(File image) {
            mImageView.setImage(ImageSource.uri(Uri.fromFile(image)));
            if (mThumbnailView != null) {
                // The thumbnail stays until the full image has a layer to draw.
                getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (mImageView.isReady()) {
                            getViewTreeObserver().removeOnPreDrawListener(this);
                            removeView(mThumbnailView);
                            mThumbnailView = null;
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public void onFail(Exception error) {
            // The failure is only logged and the view does not change; the real BigImageView also
            // passes it to the callback set with setImageLoaderCallback.
            Log.w("BigImageView", "full image failed to load", error);
        }
    };

    public BigImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BigImageView);
        mCustomSsivId = array.getResourceId(R.styleable.BigImageView_customSsivId, 0);
        array.recycle();
        mImageLoader = BigImageViewer.imageLoader();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = findViewById(mCustomSsivId);
    }

    public void setProgressIndicator(ProgressIndicator progressIndicator) {
        mProgressIndicator = progressIndicator;
    }

    public void showImage(Uri thumbnail, Uri uri) {
        mThumbnailView = mImageLoader.showThumbnail(this, thumbnail,
                SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        addView(mThumbnailView);
        mImageLoader.loadImage(mRequestId, uri, mCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        mImageLoader.cancel(mRequestId);
        super.onDetachedFromWindow();
    }
}
