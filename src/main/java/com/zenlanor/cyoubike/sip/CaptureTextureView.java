/*
 * Scales the video in a TextureView around its centre, so content stretched horizontally by
 * videoScaleX either fills the view (COVER) or fits inside it (FIT). Each setter and every size
 * change rebuilds the matrix from the current fields, so calls may come in any order.
 */
package com.zenlanor.cyoubike.sip;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;

/**
 * 视频画面：按视频宽高比缩放，COVER 铺满，FIT 完整显示
 */
public class CaptureTextureView extends TextureView {
    public enum DisplayMode {
        FIT, COVER
    }

    private float videoScaleX = 1f;
    private DisplayMode displayMode = DisplayMode.FIT;

    public CaptureTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoScaleX(float videoScaleX) {
        this.videoScaleX = videoScaleX;
        updateTransform();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        updateTransform();
    }

    public void setMargin(int left, int top, int right, int bottom) {
        // The cast fails unless the view already has MarginLayoutParams from its parent.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.setMargins(left, top, right, bottom);
        setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    private void updateTransform() {
        // 宽度按 videoScaleX 缩放后，COVER 放大到没有空白，FIT 缩小到完整显示
        float fill = displayMode == DisplayMode.COVER ? Math.max(1f, 1f / videoScaleX) : Math.min(1f, 1f / videoScaleX);
        Matrix matrix = new Matrix();
        // Example: videoScaleX 2 gives COVER 2 × 1 and FIT 1 × 0.5; videoScaleX 0.75 gives COVER 1
        // × 1.33 and FIT 0.75 × 1.
        matrix.setScale(videoScaleX * fill, fill, getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }
}
