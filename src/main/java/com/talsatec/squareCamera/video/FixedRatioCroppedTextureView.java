package com.talsatec.squareCamera.video;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Preview texture as wide as its parent and shaped by the cropped size's ratio. The preview fills
 * the width without distortion and the rest of its height is cut off evenly above and below, the
 * same middle part the recorder crops.
 */
public class FixedRatioCroppedTextureView extends TextureView {

    private int previewWidth;
    private int previewHeight;
    private int croppedWidthWeight = 1;
    private int croppedHeightWeight = 1;

    public FixedRatioCroppedTextureView(Context context) {
        super(context);
    }

    public FixedRatioCroppedTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size of the preview as shown, that is after turning it upright.
     */
    public void setPreviewSize(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    public void setCroppedSizeWeight(int widthWeight, int heightWeight) {
        this.croppedWidthWeight = widthWeight;
        this.croppedHeightWeight = heightWeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width * croppedHeightWeight / croppedWidthWeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        if (previewWidth > 0 && height > 0) {
            // The texture is stretched over the view, so its height is scaled back to the
            // preview's own ratio around the centre.
            float shownHeight = (float) previewHeight * width / previewWidth;
            Matrix matrix = new Matrix();
            matrix.setScale(1f, shownHeight / height, width / 2f, height / 2f);
            setTransform(matrix);
        }
    }
}
