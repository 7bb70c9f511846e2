/*
 * A singleton wrapping ViewPropertyAnimator; all durations are in milliseconds.
 */
package com.gallavik.cravity.Helper;

import android.view.View;

// Animates a view's properties, so that each view keeps where an animation leaves it.
public class AnimationHelper {
    private static final AnimationHelper instance = new AnimationHelper();

    public static AnimationHelper getInstance() {
        return instance;
    }

    public void alphaAnimation(View view, boolean show, int duration) {
        // Fades from the current alpha, without resetting it first.
        view.animate().alpha(show ? 1 : 0).setDuration(duration);
    }

    public void moveAnimation(View view, float fromX, float toX, float fromY, float toY, int duration) {
        // Translations are offsets from the layout position; the view jumps to the start offset
        // and then animates.
        view.setTranslationX(fromX);
        view.setTranslationY(fromY);
        view.animate().translationX(toX).translationY(toY).setDuration(duration);
    }

    public void rotateAnimation(View view, float from, float to, int duration) {
        view.setRotation(from);
        view.animate().rotation(to).setDuration(duration);
    }
}
