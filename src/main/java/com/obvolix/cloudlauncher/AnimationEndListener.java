package com.obvolix.cloudlauncher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener for callers that only act when the animation ends.
 */
public abstract class AnimationEndListener extends AnimatorListenerAdapter {
    /**
     * Abstract again, so every subclass must supply the end callback; the other callbacks stay
     * no-ops.
     */
    @Override
    public abstract void onAnimationEnd(Animator animation);
}
