package io.github.caldaro.frontend;

/**
 * Floating touch stick. {@code baseX,baseY} are the stick centre in view coordinates; {@code x,y}
 * ease towards the target deflection on each tick.
 */
public final class FloatingAnalog {
    public float x;
    public float y;
    public float baseX;
    public float baseY;

    private float targetX;
    private float targetY;
    private long last;

    public void press(float viewX, float viewY, long time) {
        // The press point becomes the stick centre. Storing the time stops the first tick from
        // easing over a stale gap.
        x = y = targetX = targetY = 0f;
        baseX = viewX;
        baseY = viewY;
        last = time;
    }

    /**
     * Updates the target deflection. {@code curve}: 1 squared, 2 square root. {@code directions}: 1
     * snaps to four directions, 2 to eight, 3 keeps only the horizontal axis, 4 only the vertical.
     */
    public void move(
            float viewX,
            float viewY,
            float radius,
            boolean followPress,
            float sensitivityX,
            float sensitivityY,
            float deadzone,
            float scale,
            int curve,
            int directions,
            boolean invertX,
            boolean invertY) {
        // Written as !(radius > 0) so a NaN radius also releases.
        if (!(radius > 0f) || !Float.isFinite(viewX) || !Float.isFinite(viewY)) {
            release();
            return;
        }
        float deltaX = viewX - baseX;
        float deltaY = viewY - baseY;
        float distance = (float) Math.hypot(deltaX, deltaY);
        if (followPress && distance > radius) {
            // The base is dragged so the finger stays exactly on the rim. Example: radius 100 and
            // distance 150 give pull 1/3, moving the base 50 toward the finger.
            float pull = 1f - radius / distance;
            baseX += deltaX * pull;
            baseY += deltaY * pull;
            deltaX = viewX - baseX;
            deltaY = viewY - baseY;
            distance = radius;
        }

        float normalized = Math.min(1f, distance / radius);
        float dead = deadzone;
        // The remaining range is rescaled to 0..1. Example: dead 0.2 and raw 0.6 give 0.5. A
        // deadzone of 1 or more always yields 0.
        normalized = normalized <= dead ? 0f : (normalized - dead) / (1f - dead);
        if (curve == 1) {
            normalized *= normalized;
        } else if (curve == 2) {
            normalized = (float) Math.sqrt(normalized);
        }
        // A zero distance yields zero deflection instead of dividing by zero.
        targetX = distance > 0f ? deltaX / distance * normalized * sensitivityX : 0f;
        targetY = distance > 0f ? deltaY / distance * normalized * sensitivityY : 0f;
        // Inversion is applied before direction snapping.
        if (invertX) {
            targetX = -targetX;
        }
        if (invertY) {
            targetY = -targetY;
        }
        if (directions == 1 || directions == 2) {
            float magnitude = (float) Math.hypot(targetX, targetY);
            float sector = (float) Math.PI / (directions == 1 ? 2 : 4);
            double snapped =
                    Math.round(Math.atan2(targetY, targetX) / sector) * sector;
            targetX = magnitude * (float) Math.cos(snapped);
            targetY = magnitude * (float) Math.sin(snapped);
        } else if (directions == 3) {
            targetY = 0f;
        } else if (directions == 4) {
            targetX = 0f;
        }
        float magnitude = (float) Math.hypot(targetX, targetY);
        // Capped to the unit circle after sensitivity but before scale, so scale sets the maximum
        // deflection.
        if (magnitude > 1f) {
            targetX /= magnitude;
            targetY /= magnitude;
        }
        targetX *= scale;
        targetY *= scale;
    }

    /** Advances the easing by the real frame delta. Returns true while x,y have not reached the target. */
    public boolean tick(long now, float smoothing) {
        // The time constant is smoothing × 150 ms. Example: smoothing 1 with a 16 ms frame gives
        // alpha ≈ 0.10. A backwards clock counts as zero elapsed time.
        float alpha =
                smoothing <= 0f
                        ? 1f
                        : (float)
                                (1.0
                                        - Math.exp(
                                                -Math.max(0, now - last) / (smoothing * 150.0)));
        last = now;
        x += (targetX - x) * alpha;
        y += (targetY - y) * alpha;
        // Snapping within 1e-4 lets tick eventually return false instead of easing forever.
        if (Math.abs(targetX - x) < 0.0001) {
            x = targetX;
        }
        if (Math.abs(targetY - y) < 0.0001) {
            y = targetY;
        }
        return x != targetX || y != targetY;
    }

    public void release() {
        // The base position is left where it was.
        x = y = targetX = targetY = 0f;
    }
}
