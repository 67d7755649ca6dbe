// Stand-in for BigImageViewer's progress indicator contract (com.github.piasy.biv.indicator): the view
// a BigImageView shows while its full image downloads, told of start, percent and finish.
package com.github.piasy.biv.indicator;

import android.view.View;

import com.github.piasy.biv.view.BigImageView;

public interface ProgressIndicator {
    View getView(BigImageView parent);

    void onStart();

    void onProgress(int progress);

    void onFinish();
}
