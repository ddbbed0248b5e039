// Stand-in for schibsted's ParallaxLayerLayout: a FrameLayout whose children are depth
// layers shifted by a tilt in -1..1 (first child deepest, moving least), fed by a
// SensorTranslationUpdater.
package com.schibsted.spain.parallaxlayerlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ParallaxLayerLayout extends FrameLayout {

    private static final float MAX_OFFSET_DP = 30f;

    public ParallaxLayerLayout(Context context) {
        super(context);
    }

    public ParallaxLayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxLayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Lets the updater move this layout's layers from now on. */
    public void setTranslationUpdater(SensorTranslationUpdater updater) {
        updater.attach(this);
    }

    /**
     * Moves every layer by x, y (each in -1..1) times the maximum offset, scaled by its depth:
     * child i of n moves (i + 1) / n of the way, so the first (deepest) child moves least.
     */
    public void updateTranslations(float x, float y) {
        float maxOffset = MAX_OFFSET_DP * getResources().getDisplayMetrics().density;
        float clampedX = Math.max(-1f, Math.min(1f, x));
        float clampedY = Math.max(-1f, Math.min(1f, y));
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View layer = getChildAt(i);
            float depth = (i + 1f) / count;
            layer.setTranslationX(clampedX * maxOffset * depth);
            layer.setTranslationY(clampedY * maxOffset * depth);
        }
    }
}
