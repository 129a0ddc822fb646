package io.github.caldaro.frontend;

/**
 * What the on-screen controls press, as the front end reads it for the game: one Vita button mask
 * and the two sticks' axes. The controls write on the UI thread; the front end reads on its own.
 */
public final class InputStateAggregator {
    private static final int UP = 16;
    private static final int RIGHT = 32;
    private static final int DOWN = 64;
    private static final int LEFT = 128;

    private static int buttons;
    private static final float[] axes = new float[4];

    private InputStateAggregator() {}

    /** Both directions of one axis pressed together cancel out: neither reaches the game. */
    public static int resolveOpposites(int mask) {
        if ((mask & (UP | DOWN)) == (UP | DOWN)) mask &= ~(UP | DOWN);
        if ((mask & (LEFT | RIGHT)) == (LEFT | RIGHT)) mask &= ~(LEFT | RIGHT);
        return mask;
    }

    /** Takes the controls' whole state: the bits they press and each stick's deflection. */
    static synchronized void update(int pressed, float leftX, float leftY, float rightX,
                                    float rightY) {
        buttons = resolveOpposites(pressed);
        axes[0] = leftX;
        axes[1] = leftY;
        axes[2] = rightX;
        axes[3] = rightY;
    }

    /** The Vita button mask the game reads, opposite directions resolved. */
    public static synchronized int buttons() {
        return buttons;
    }

    /** Stick axes in -1..1: 0 left X, 1 left Y, 2 right X, 3 right Y. */
    public static synchronized float axis(int index) {
        return axes[index];
    }
}
