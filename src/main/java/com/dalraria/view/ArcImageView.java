/*
 * Draws its image twice, side by side, and slides both by a fraction of the view width so the
 * picture scrolls and wraps around. setEnableAnimator starts or stops a repeating three-second
 * ValueAnimator that feeds that fraction into phase and requests redraws.
 */
package com.dalraria.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The wave image of the main screen; while its animation runs the wave drifts sideways.
 */
public class ArcImageView extends AppCompatImageView {
    private ValueAnimator animator;
    private float phase;

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableAnimator(boolean enable) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Resetting phase returns a stopped view to its unshifted position.
        phase = 0;
        if (enable) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(3000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    phase = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With phase 0.25 and width 400, the first copy moves 100 px right and the second sits at
        // -300, filling the gap on the left.
        float shift = phase * getWidth();
        canvas.save();
        canvas.translate(shift, 0);
        super.onDraw(canvas);
        canvas.translate(-getWidth(), 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
