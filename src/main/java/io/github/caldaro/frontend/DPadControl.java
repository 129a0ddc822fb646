package io.github.caldaro.frontend;

/** Converts bounded stick input into an independent four-direction mask, including diagonals. */
public final class DPadControl {

    public static int directions(float x, float y, float deadZone) {
        float ax = Math.abs(x);
        float ay = Math.abs(y);
        // Input inside a radius of deadZone * 0.12 reports no direction; for example, deadZone 5
        // gives 0.6.
        if (Math.hypot(x, y) < deadZone * 0.12f) {
            return 0;
        }
        int mask = 0;
        // 32 = right, 128 = left
        if (ax > ay * .4142f) {
            mask |= x > 0 ? 32 : 128;
        }
        // 64 = down, 16 = up
        if (ay > ax * .4142f) {
            mask |= y > 0 ? 64 : 16;
        }
        return mask;
    }
}
