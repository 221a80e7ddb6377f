package com.elvania.crm.commview.scrollable;

import android.animation.ObjectAnimator;
import android.view.animation.Interpolator;

/**
 * Wraps a fixed Interpolator as a CloseUpAnimatorConfigurator, so the close-up easing can be
 * chosen without a new class.
 */
public class InterpolatorCloseUpAnimatorConfigurator implements CloseUpAnimatorConfigurator {
    private final Interpolator mInterpolator;

    public InterpolatorCloseUpAnimatorConfigurator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public void configure(ObjectAnimator animator) {
        // Only the interpolator changes; duration and other animator settings stay as they were.
        animator.setInterpolator(mInterpolator);
    }
}
