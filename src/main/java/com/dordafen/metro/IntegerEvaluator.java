package com.dordafen.metro;

import android.animation.TypeEvaluator;

/**
 * Linear interpolation between two Integer values.
 */
public class IntegerEvaluator implements TypeEvaluator<Integer> {

    /**
     * This function returns the result of linearly interpolating the start and end values, with
     * <code>fraction</code> representing the proportion between the start and end values. The
     * calculation is a simple parametric calculation: <code>result = x0 + t * (x1 - x0)</code>,
     * where <code>x0</code> is <code>startValue</code>, <code>x1</code> is <code>endValue</code>,
     * and <code>t</code> is <code>fraction</code>.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value.
     * @param endValue   The end value.
     * @return A linear interpolation between the start and end values, given the
     * <code>fraction</code> parameter.
     */
    public Integer interpolate(float fraction, Integer startValue, Integer endValue) {
        int startInt = (int) startValue;
        // The cast truncates toward zero. For example, start 10, end 20 and fraction 0.25 give
        // 12.5, which becomes 12.
        return (int)(startInt + fraction * ((int)endValue - startInt));
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        return interpolate(fraction, startValue, endValue);
    }

}
