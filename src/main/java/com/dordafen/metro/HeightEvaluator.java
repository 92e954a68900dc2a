package com.dordafen.metro;

import android.view.View;
import android.view.ViewGroup;

/**
 * Evaluator for the height animators: every frame's value is written to the view's layout height,
 * so the animation resizes the view without an update listener.
 */
public class HeightEvaluator extends IntegerEvaluator {
    private final View view;

    public HeightEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        Integer height = super.evaluate(fraction, startValue, endValue);
        // The view must already have layout params. Each frame sets them again, which asks for a
        // new layout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
        return height;
    }
}
