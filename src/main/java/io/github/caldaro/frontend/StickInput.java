/*
 * Tracks one pointer that drives an analog stick and exposes its deflection in x and y and its
 * base in centerX and centerY. In classic mode, movement goes to an AnalogControl, measured
 * relative to the touch-down point. In fixed and floating modes it goes to a FloatingAnalog, and
 * tick copies that control's output back. press must come before move or tick. A pointer of -1
 * means no active touch, and tick then does nothing. Every call reads the current Response, so
 * assigning a new record changes tuning mid-gesture.
 */
package io.github.caldaro.frontend;

final class StickInput {
    static final int CLASSIC = 0;
    static final int FIXED = 1;
    static final int FLOATING = 2;

    private final AnalogControl classic = new AnalogControl();
    private final FloatingAnalog floating = new FloatingAnalog();
    /**
     * Default tuning: classic mode, travel radius 60, unit sensitivity and maximum, deadzone .08,
     * no smoothing, no following or inversion.
     */
    Response response =
            new Response(CLASSIC, 60f, 1f, 1f, .08f, 1f, 0f, 0, 0, false, false, false);
    int pointer = -1;
    float centerX;
    float centerY;
    float x;
    float y;

    boolean press(int id, float x, float y, float baseX, float baseY, float radius,
                  long time) {
        pointer = id;
        centerX = x;
        centerY = y;
        this.x = 0;
        this.y = 0;
        // Classic mode only records the touch point as the centre; false means nothing is
        // animating.
        if (response.mode == CLASSIC) return false;
        // A fixed stick starts from the given base, a floating one from the touch point.
        floating.press(response.mode == FIXED ? baseX : x, response.mode == FIXED ? baseY : y,
                time);
        return move(x, y, radius, time);
    }

    boolean move(float touchX, float touchY, float radius, long time) {
        if (response.mode == CLASSIC) {
            classic.move(touchX - centerX, touchY - centerY, radius);
            this.x = classic.x;
            this.y = classic.y;
            return false;
        }
        // Following the finger is only passed on in floating mode, even if follow is set for a
        // fixed stick.
        floating.move(touchX, touchY, response.travelRadius,
                response.mode == FLOATING && response.follow,
                response.sensitivityX, response.sensitivityY, response.deadzone, response.maximum,
                response.curve, response.restriction, response.invertX, response.invertY);
        return tick(time);
    }

    /**
     * Returns FloatingAnalog's animating flag after smoothing, and refreshes the centre from its
     * base so a moving base shows up in centerX and centerY.
     */
    boolean tick(long time) {
        if (pointer < 0 || response.mode == CLASSIC) return false;
        boolean animating = floating.tick(time, response.smoothing);
        x = floating.x;
        y = floating.y;
        centerX = floating.baseX;
        centerY = floating.baseY;
        return animating;
    }

    /**
     * Both controls are reset whatever the mode, so switching modes between touches leaves no
     * stale state.
     */
    void release() {
        classic.release();
        floating.release();
        pointer = -1;
        x = 0;
        y = 0;
    }

    record Response(
            int mode,
            float travelRadius,
            float sensitivityX,
            float sensitivityY,
            float deadzone,
            float maximum,
            float smoothing,
            int curve,
            int restriction,
            boolean follow,
            boolean invertX,
            boolean invertY) {
    }
}
