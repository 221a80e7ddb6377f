/*
 * Hook that customizes the animator running the sticky close-up effect.
 */
package com.elvania.crm.commview.scrollable;

import android.animation.ObjectAnimator;

/**
 * 吸顶效果
 */
public interface CloseUpAnimatorConfigurator {
    void configure(ObjectAnimator animator);
}
