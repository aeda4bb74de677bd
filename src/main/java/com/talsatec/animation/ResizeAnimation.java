/*
 * Animates a view's layout height from its height at construction to a target height, writing the
 * interpolated value into the layout params on each frame and setting the exact target when the
 * animation ends.
 */
package com.talsatec.animation;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation implements Animation.AnimationListener {

    private static final String TAG = "ResizeAnimation";

    private final View mView;
    private final int mStartLength;
    private final int mFinalLength;

    public ResizeAnimation(@NonNull View view, int finalLength) {
        mView = view;
        // Captured in the constructor, so an unmeasured view reports 0 and the animation starts
        // from zero height.
        mStartLength = mView.getHeight();
        mFinalLength = finalLength;
        setAnimationListener(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend: with start 100, final 300 and interpolatedTime 0.5 the height is 100 + 200
        // × 0.5 = 200; the int cast truncates fractions.
        mView.getLayoutParams().height = (int) (mStartLength + (mFinalLength - mStartLength) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Sets the exact target so truncation in the last frame cannot leave the view short.
        mView.getLayoutParams().height = mFinalLength;
        mView.requestLayout();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
