package com.gallavik.cravity.Common.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// Slides the light-control panel to a new Y position and leaves it there.
public class ControlView_Animation extends Animation {
    private final View view;
    private final float fromY;
    private final float toY;

    public ControlView_Animation(View view, float fromY, float toY) {
        this.view = view;
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.setY(fromY + (toY - fromY) * interpolatedTime);
    }
}
