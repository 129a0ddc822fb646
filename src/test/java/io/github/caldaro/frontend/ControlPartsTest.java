/*
 * Plain JUnit tests of the touch-control pieces. They cover the map between screen pixels and a
 * 960x544 letterboxed canvas, analog reach and hit tests, floating and fixed sticks, D-pad
 * direction bits, editor tool placement, button labels, the id-keyed control layout and the
 * pointer table. Most cases feed edge values such as NaN, zero, negative or out-of-range input and
 * check the clamped, refused or released result. Helpers build a floating stick pressed at (100,
 * 100) and compare float pairs within E.
 */
package io.github.caldaro.frontend;

import static io.github.caldaro.frontend.AnalogActivation.contains;
import static io.github.caldaro.frontend.AnalogActivation.reach;
import static io.github.caldaro.frontend.TouchTargetMap.*;
import static org.junit.Assert.*;

import io.github.caldaro.frontend.ControlElement.Type;

import org.junit.Test;

public class ControlPartsTest {
    /**
     * Tolerance for float comparisons; checks that must be exact pass 0 instead.
     */
    private static final float E = 1e-4f;

    @Test
    public void touchTargetMapLetterboxesTheCanvas() {
        // safe clamps into 0..1 and maps NaN to the middle, .5.
        assertEquals(0f, safe(-1f), 0f);
        assertEquals(1f, safe(2f), 0f);
        assertEquals(.5f, safe(Float.NaN), 0f);
        // A zero-sized screen still yields a positive scale, 1/960, so later divisions stay
        // finite.
        assertEquals("floored at 1", 1f / 960f, scale(0f, 0f), 0f);
        assertEquals(5f, normalize(5f, 0f), 0f);
        // 1920x1080: scale 1080/544, the canvas 1905.88 wide with bars of 7.06 px.
        assertEquals(7.0588f / 1920f, screenX(0f, 1920, 1080), E);
        assertEquals(.5f, screenY(.5f, 1920, 1080), E);
        // The pixel coordinate is half a pixel below position times width: 7.06 + .5 × 1905.88 =
        // 960, read as 959.5.
        assertEquals(959.5f, pixelX(.5f, 1920, 1080), .01f);
        // vitaX inverts pixelX within E.
        assertEquals(.25f, vitaX(pixelX(.25f, 1920, 1080), 1920, 1080), E);
        assertTrue("canvas corner, rounded", inside(pixelX(1f, 2560, 1600), pixelY(1f, 2560, 1600), 2560, 1600));
        // x 3 falls inside the 7.06-pixel left bar.
        assertFalse("side bar", inside(3f, 540f, 1920, 1080));
        // 1080x1920: scale 1.125, the canvas 612 high from y 654.
        assertEquals(654f / 1920f, screenY(0f, 1080, 1920), E);
        assertEquals(.5f, vitaY(pixelY(.5f, 1080, 1920), 1080, 1920), E);
        assertFalse("top bar", inside(540f, 100f, 1080, 1920));
        // A y below the canvas clamps to 1.
        assertEquals(1f, vitaY(1919f, 1080, 1920), 0f);
    }

    @Test
    public void analogReachAndContains() {
        // (60 + 24 × 2) × 1.5 = 162. The last factor is kept within 1..3 with NaN read as 1.5, a
        // negative second argument adds nothing, and 100 adds only 80.
        assertEquals(162f, reach(60, 24, 2, 1.5f), E);
        assertEquals(140f, reach(60, 100, 1, 1), E);
        assertEquals(60f, reach(60, -5, 1, 1), E);
        assertEquals(90f, reach(60, 0, 1, Float.NaN), E);
        assertEquals(180f, reach(60, 0, 1, 5), E);
        assertEquals(60f, reach(60, 0, 1, .5f), E);
        // A NaN or negative radius, a zero third argument or a NaN second argument all give a
        // reach of 0.
        for (float[] bad : new float[][]{{Float.NaN, 0, 1}, {-1, 0, 1}, {60, 0, 0}, {60, Float.NaN, 1}}) {
            assertEquals(0f, reach(bad[0], bad[1], bad[2], 1), 0f);
        }
        // (60, 80) is exactly 100 from the centre (0, 0), so the edge counts as inside.
        assertTrue("on the edge", contains(60, 80, 0, 0, 100, 0, 1, 1));
        assertFalse(contains(60, 80.1f, 0, 0, 100, 0, 1, 1));
        assertFalse(contains(Float.NaN, 0, 0, 0, 100, 0, 1, 1));
        assertFalse(contains(0, 0, 0, 0, -1, 0, 1, 1));
    }

    /** Pressed at (100, 100), radius 100, scale .5, then moved; the target read at once. */
    private static FloatingAnalog stick(float x, float y, float sensitivity, float dead, int curve,
                                       int directions, boolean invertX) {
        FloatingAnalog stick = new FloatingAnalog();
        stick.press(100, 100, 0);
        // The same sensitivity is used for both axes; the .5 is the output scale applied after the
        // dead zone and curve.
        stick.move(x, y, 100, false, sensitivity, sensitivity, dead, .5f, curve, directions,
                invertX, false);
        stick.tick(0, 0f);
        return stick;
    }

    private static void pair(String what, float expectedX, float expectedY, float x, float y) {
        assertArrayEquals(what, new float[]{expectedX, expectedY}, new float[]{x, y}, E);
    }

    private static void at(String what, float x, float y, FloatingAnalog stick) {
        pair(what, x, y, stick.x, stick.y);
    }

    @Test
    public void floatingStickShapesItsDeflection() {
        // Raw 60/100 = .6; the dead zone rescales it to (.6 − .2) / (1 − .2) = .5, and the scale
        // .5 gives .25.
        at("dead .2, raw .6", .25f, 0, stick(160, 100, 1, .2f, 0, 0, false));
        // Curve 1 squares the shaped value: .5² × .5 = .125.
        at("squared", .125f, 0, stick(160, 100, 1, .2f, 1, 0, false));
        at("square root", .5f * (float) Math.sqrt(.5), 0, stick(160, 100, 1, .2f, 2, 0, false));
        at("dead zone 1", 0, 0, stick(200, 100, 1, 1f, 0, 0, false));
        at("no distance", 0, 0, stick(100, 100, 1, 0, 0, 0, false));
        // Raw .5 × sensitivity 3 = 1.5 is capped at 1 before the .5 scale.
        at("capped before scale", .5f, 0, stick(150, 100, 3, 0, 0, 0, false));
        at("inverted", -.25f, 0, stick(160, 100, 1, .2f, 0, 0, true));
        // Offset (.6, .5) has length m × 2. Four ways snaps to the larger x axis, eight ways to
        // the diagonal because atan(.5/.6) ≈ 39.8° is past 22.5°, and the single-axis modes keep
        // .6 × .5 or .5 × .5.
        float m = (float) Math.hypot(.6, .5) / 2;
        at("four ways", m, 0, stick(160, 150, 1, 0, 0, 1, false));
        at("eight ways", m / (float) Math.sqrt(2), m / (float) Math.sqrt(2), stick(160, 150, 1, 0, 0, 2, false));
        at("horizontal only", .3f, 0, stick(160, 150, 1, 0, 0, 3, false));
        at("vertical only", 0, .25f, stick(160, 150, 1, 0, 0, 4, false));
        FloatingAnalog released = stick(160, 100, 1, 0, 0, 0, false);
        // A NaN radius zeroes the output but leaves the base where it was.
        released.move(160, 100, Float.NaN, false, 1, 1, 0, 1, 0, 0, false, false);
        released.tick(0, 0f);
        at("NaN radius releases", 0, 0, released);
        assertEquals("base kept", 100f, released.baseX, 0f);
    }

    @Test
    public void floatingStickFollowsAndEases() {
        FloatingAnalog stick = new FloatingAnalog();
        stick.press(0, 0, 1000);
        // The touch is 500 from the base with radius 100, so following drags the base 400 along
        // that line: (240, 320).
        stick.move(300, 400, 100, true, 1, 1, 0, 1, 0, 0, false, false);
        assertEquals("dragged to the rim", 240f, stick.baseX, E);
        assertEquals(320f, stick.baseY, E);
        stick.press(0, 0, 1000);
        stick.move(150, 0, 100, false, 1, 1, 0, 1, 0, 0, false, false);
        assertEquals("no following", 0f, stick.baseX, 0f);
        // Easing uses a 150 ms time constant; one 16 ms frame reaches 1 − e^(−16/150), and tick
        // returns true while still moving.
        assertTrue(stick.tick(1016, 1f));
        assertEquals("one 16 ms frame", 1 - (float) Math.exp(-16 / 150.0), stick.x, E);
        float before = stick.x;
        // A time earlier than the last tick changes nothing but still reports motion.
        assertTrue(stick.tick(1010, 1f));
        assertEquals("clock went back", before, stick.x, 0f);
        int frames = 0;
        // Runs 16 ms frames until tick returns false, capped at 200; the stick ends exactly on 1,
        // not just near it.
        for (long now = 1026; stick.tick(now, 1f) && frames < 200; now += 16) frames++;
        assertTrue("settles after " + frames, frames < 100);
        assertEquals(1f, stick.x, 0f);
    }

    @Test
    public void fixedStickAndDPad() {
        AnalogControl stick = new AnalogControl();
        stick.move(30, -40, 100);
        pair("", .3f, -.4f, stick.x, stick.y);
        // (90, 120) has length 150, more than the radius 60, so it is scaled to length 1 with its
        // direction kept: (.6, .8).
        stick.move(90, 120, 60);
        pair("clamped, direction kept", .6f, .8f, stick.x, stick.y);
        // The stick is deflected first so each bad input must actively release it.
        for (float[] bad : new float[][]{{10, 0, 0}, {10, 0, Float.NaN}, {Float.NaN, 0, 60}}) {
            stick.move(30, 40, 100);
            stick.move(bad[0], bad[1], bad[2]);
            pair("released", 0, 0, stick.x, stick.y);
        }
        // Bits: 16 up, 32 right, 64 down, 128 left; a .5 deflection is under the threshold and .7
        // is over it.
        assertEquals(0, DPadControl.directions(.5f, 0, 5));
        assertEquals(32, DPadControl.directions(.7f, 0, 5));
        assertEquals(64, DPadControl.directions(0, .7f, 5));
        assertEquals("left + up", 128 | 16, DPadControl.directions(-.7f, -.7f, 5));
        // atan(.4) ≈ 21.8° keeps right alone, while atan(.42) ≈ 22.8° adds down.
        assertEquals("under 22.5 degrees", 32, DPadControl.directions(1, .4f, 5));
        assertEquals("over 22.5 degrees", 32 | 64, DPadControl.directions(1, .42f, 5));
    }

    @Test
    public void editorToolsAvoidTheWindowAndEachOther() {
        // Each row holds the window's left, top, right and bottom, the screen width and height,
        // and the density. The last row's small screen makes side/9 = 22.2 the radius instead of
        // 22 × 3.
        float[][] cases = {
                {500, 300, 780, 420, 1280, 720, 2}, {0, 0, 200, 150, 1280, 720, 2},
                {630, 350, 650, 370, 1280, 720, 2}, {100, 60, 200, 140, 300, 200, 3}};
        for (float[] c : cases) {
            float[] tools = EditorGeometry.tools(c[0], c[1], c[2], c[3], c[4], c[5], c[6]);
            float r = tools[6];
            float side = Math.min(c[4], c[5]);
            assertEquals(Math.min(22 * c[6], side / 9), r, E);
            for (int i = 0; i < 3; i++) {
                float x = tools[2 * i];
                float y = tools[2 * i + 1];
                String where = c[0] + "," + c[1] + " tool " + i;
                assertTrue(where, x >= r && y >= r && x <= c[4] - r && y <= c[5] - r);
                // Distance from the tool's centre to the nearest point of the window rectangle.
                double clear = Math.hypot(x - Math.max(c[0], Math.min(c[2], x)),
                        y - Math.max(c[1], Math.min(c[3], y)));
                assertTrue(where + " on the window", clear >= r - E);
                for (int j = 0; j < i; j++) {
                    assertTrue(where + " near " + j, Math.hypot(x - tools[2 * j],
                            y - tools[2 * j + 1]) >= 2 * r + Math.min(2 * c[6], side / 36) - E);
                }
            }
        }
        float[] centred = EditorGeometry.tools(500, 300, 780, 420, 1280, 720, 2);
        // Radius 22 × 2 = 44; the first tool sits centred over the window at x 640, 44 + 12 above
        // its top edge.
        pair("first tool straight above", 640, 300 - 44 - 12, centred[0], centred[1]);
        // Zero width, negative height and zero density are each refused.
        for (float[] bad : new float[][]{{0, 720, 2}, {1280, -1, 2}, {1280, 720, 0}}) {
            assertThrows(IllegalArgumentException.class,
                    () -> EditorGeometry.tools(0, 0, 1, 1, bad[0], bad[1], bad[2]));
        }
    }

    @Test
    public void buttonLabelsAndLooks() {
        int[] face = {4096, 8192, 16384, 32768};
        int[] pad = {16, 32, 64, 128};
        for (int i = 0; i < 4; i++) {
            // Face bits map to symbols 1–4 and pad bits to 6–9; any mix of bits gives symbol 0 and
            // a white face.
            assertEquals(i + 1, ButtonAppearance.symbol(face[i]));
            assertEquals(i + 6, ButtonAppearance.symbol(pad[i]));
            assertTrue(ButtonAppearance.faceColor(face[i]) != 0xFFFFFFFF);
        }
        assertEquals(0, ButtonAppearance.symbol(4096 | 8192));
        assertEquals(0xFFFFFFFF, ButtonAppearance.faceColor(4096 | 8192));
        assertEquals("SELECT+START", ButtonAppearance.label(9));
        // Names are joined with "+" in a fixed listed order rather than by bit value.
        assertEquals("listed order", "\u2191+\u25b3+L", ButtonAppearance.label(1024 | 16 | 4096));
        assertEquals("Button", ButtonAppearance.label(0));
    }

    @Test
    public void controlLayoutKeepsIdsAndCapacity() {
        assertThrows(IllegalArgumentException.class, () -> new ControlLayout(0));
        // Ids that are null, empty, contain a space or exceed 80 characters are refused; exactly
        // 80 and the characters A-z_0.9 are accepted.
        for (String id : new String[]{null, "", "a b", "x".repeat(81)}) {
            assertThrows("id " + id, IllegalArgumentException.class,
                    () -> new ControlElement(id, Type.BUTTON, 0, 0));
        }
        assertThrows(IllegalArgumentException.class, () -> new ControlElement("a", null, 0, 0));
        ControlLayout layout = new ControlLayout(2);
        assertEquals(0, layout.register(new ControlElement("x".repeat(80), Type.BUTTON, 0, 1)));
        assertEquals(1, layout.register(new ControlElement("A-z_0.9", Type.DPAD, 0, 0)));
        ControlElement again = new ControlElement("A-z_0.9", Type.DPAD, 5, 0);
        // Re-registering an id with the same type replaces it at its index without growing the
        // layout. A different type for that id is refused, and a new id beyond capacity raises
        // IllegalStateException.
        assertEquals("replaced in place", 1, layout.register(again));
        assertSame(again, layout.get(1));
        assertEquals(2, layout.size());
        assertThrows(IllegalArgumentException.class,
                () -> layout.register(new ControlElement("A-z_0.9", Type.MENU, 0, 0)));
        assertThrows(IllegalStateException.class,
                () -> layout.register(new ControlElement("new", Type.BUTTON, 0, 0)));
        assertThrows(IndexOutOfBoundsException.class, () -> layout.get(2));
        assertThrows(IndexOutOfBoundsException.class, () -> layout.get(-1));
    }

    @Test
    public void touchInputManagerKeepsOrder() {
        TouchInputManager pointers = new TouchInputManager(3);
        pointers.put(7, 1);
        pointers.put(8, 2);
        pointers.put(9, 3);
        // Putting a key already present leaves its first value.
        pointers.put(7, 5);
        assertEquals("a duplicate keeps its owner", 1, pointers.get(7, -1));
        assertThrows(IllegalStateException.class, () -> pointers.put(10, 4));
        pointers.remember(8, 2, 10, 20);
        pointers.remember(9, 3, 30, 40);
        pointers.remember(42, 1, 1, 1);
        // Deleting shifts later entries down in insertion order, and deleting an absent key
        // changes nothing.
        pointers.delete(7);
        pointers.delete(42);
        assertEquals(2, pointers.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("order kept", 8 + i, pointers.keyAt(i));
            assertEquals(2 + i, pointers.valueAt(i));
            assertEquals(2 + i, pointers.deviceAt(i));
            pair("position", 10 + 20 * i, 20 + 20 * i, pointers.xAt(i), pointers.yAt(i));
        }
        pointers.put(7, 6);
        // The re-added key takes index 2 with device and position reset to 0.
        pair("starts clean", 0, 0, pointers.deviceAt(2), pointers.xAt(2));
        pointers.setValueAt(0, 9);
        // setValueAt writes by index and is read back by key.
        assertEquals(9, pointers.get(8, -1));
        pointers.clear();
        assertEquals(-1, pointers.get(8, -1));
        assertEquals(0, pointers.size());
    }
}
