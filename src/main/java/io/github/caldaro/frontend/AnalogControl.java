/*
 * Holds a stick deflection kept inside the unit circle: move divides the finger's offset by the
 * travel radius and shortens anything longer than 1, and release returns to center.
 */
package io.github.caldaro.frontend;

public final class AnalogControl {
    public float x;
    public float y;

    public void move(float displacement_x, float displacement_y,
                     float radius) {
        // A NaN radius also counts as no radius.
        if (!(radius > 0) || !Float.isFinite(displacement_x) ||
            !Float.isFinite(displacement_y)) {
            release();
            return;
        }
        x = displacement_x / radius;
        y = displacement_y / radius;
        float magnitude = (float)Math.hypot(x, y);
        // Only the length is cut, so direction is kept: an offset of (60, 60) with radius 60 gives
        // (1, 1), length 1.414, stored as about (0.707, 0.707).
        if (magnitude > 1.0f) {
            x /= magnitude;
            y /= magnitude;
        }
    }

    public void release() {
        x = 0.0f;
        y = 0.0f;
    }
}
