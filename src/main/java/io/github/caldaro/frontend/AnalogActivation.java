/*
 * Decides whether a touch is close enough to a stick's center to take control of it: reach turns
 * the base radius, a capped touch margin, a display scale and an assist factor into one activation
 * distance, and contains compares a point's distance against it. Bad input gives a reach of zero
 * or no hit.
 */
package io.github.caldaro.frontend;

public final class AnalogActivation {
    public static float reach(float base_radius, float touch_margin,
                              float scale, float assist) {
        if (!Float.isFinite(base_radius) || !Float.isFinite(touch_margin) ||
            !Float.isFinite(scale) || base_radius < 0 || scale <= 0) return 0;
        float margin = Math.max(0.0f, Math.min(80.0f, touch_margin));
        // A non-finite assist falls back to 1.5, and any value is then held within 1 to 3; for
        // example base 60, margin 24, scale 2 and assist 1.5 give (60 + 48) × 1.5 = 162.
        float multiplier = Float.isFinite(assist) ? assist : 1.5f;
        multiplier = Math.max(1.0f, Math.min(3.0f, multiplier));
        return (base_radius + margin * scale) * multiplier;
    }

    public static boolean contains(float x, float y, float center_x,
                                   float center_y, float base_radius,
                                   float touch_margin, float scale,
                                   float assist) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(center_x) ||
            !Float.isFinite(center_y) || !Float.isFinite(base_radius) ||
            !Float.isFinite(touch_margin) || !Float.isFinite(scale) ||
            base_radius < 0 || scale <= 0) return false;
        double r = reach(base_radius, touch_margin, scale, assist);
        // A touch exactly at the reach distance still counts as inside.
        return Math.hypot(x - center_x, y - center_y) <= r;
    }
}
