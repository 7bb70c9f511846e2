package com.gallavik.cravity.Common.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// Slides the main view sideways to show or hide the left menu, and leaves it there.
public class LeftView_Animation extends Animation {
    private final View view;
    private final float fromX;
    private final float toX;

    public LeftView_Animation(View view, float fromX, float toX) {
        this.view = view;
        this.fromX = fromX;
        this.toX = toX;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.setX(fromX + (toX - fromX) * interpolatedTime);
    }
}
