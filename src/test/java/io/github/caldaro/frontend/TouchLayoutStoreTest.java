/*
 * Tests TouchLayoutStore.load, which returns a status with either a layout or an error, along with
 * the store's clamping of out-of-range values, its slot allocation for extra buttons, and the
 * independence of copies and analog settings. SAVED is one valid saved layout shared by two tests,
 * and box builds geometries that differ only in x.
 */
package io.github.caldaro.frontend;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchLayoutStoreTest {
    /**
     * Both shapes are out of range (7 and -2), "a" is hidden, the left stick has settings, and the
     * second extra is a touch extra that still carries a bit.
     */
    private static final String SAVED = "{\"a\":{\"x\":0.1,\"y\":0.2,\"w\":0.3,\"h\":0.4,\"shape\":7},"
            + "\"b\":{\"x\":0,\"y\":0,\"w\":1,\"h\":1,\"shape\":-2},\"hidden_buttons\":{\"a\":true},"
            + "\"analog_settings\":{\"left\":{\"mode\":1}},"
            + "\"extra_buttons\":[{\"slot\":3,\"bit\":4096},{\"slot\":0,\"touch\":true,\"bit\":80}]}";

    private static TouchLayoutStore.Geometry box(float x) {
        return new TouchLayoutStore.Geometry(x, 0, 1, 1, 0);
    }

    @Test
    public void loadTellsMissingLoadedAndInvalid() {
        // Null input gives MISSING with an empty layout, not a null one.
        TouchLayoutStore.LoadResult missing = TouchLayoutStore.load(null);
        assertEquals(TouchLayoutStore.Status.MISSING, missing.status());
        assertNull(missing.layout().geometry("a"));

        TouchLayoutStore.LoadResult loaded = TouchLayoutStore.load(SAVED);
        assertEquals(TouchLayoutStore.Status.LOADED, loaded.status());
        TouchLayoutStore store = loaded.layout();
        // Shape 7 comes back as 3 and -2 as 0, while the four coordinates load unchanged.
        assertEquals("shape clamped to RECTANGLE",
                new TouchLayoutStore.Geometry(.1f, .2f, .3f, .4f, 3), store.geometry("a"));
        assertEquals("shape clamped to DEFAULT_SHAPE", 0, store.geometry("b").shape());
        assertTrue(store.hidden("a"));
        TouchLayoutStore.Extra touch = store.extras().get(1);
        // The bit 80 stored on the touch extra is dropped and reads as mask 0.
        assertEquals("a touch extra reads mask 0", List.of(0, 0), List.of(touch.slot(), touch.mask()));
        // Serializing adds the version field even though SAVED had none.
        assertTrue(store.serialize().contains("\"version\":1"));

        // Each input breaks one point: trailing text, an array, version 2, zero width, an x past
        // the float range, a missing height, a non-boolean hidden flag, non-object stick settings,
        // a repeated slot, slot 24, bit 2, and bit 0.
        for (String bad : new String[]{"{} x", "[]", "{\"version\":2}",
                "{\"a\":{\"x\":0,\"y\":0,\"w\":0,\"h\":1}}", "{\"a\":{\"x\":1e39,\"y\":0,\"w\":1,\"h\":1}}",
                "{\"a\":{\"x\":0,\"y\":0,\"w\":1}}", "{\"hidden_buttons\":{\"a\":\"maybe\"}}",
                "{\"analog_settings\":{\"left\":3}}",
                "{\"extra_buttons\":[{\"slot\":1,\"bit\":1},{\"slot\":1,\"bit\":8}]}",
                "{\"extra_buttons\":[{\"slot\":24,\"bit\":1}]}",
                "{\"extra_buttons\":[{\"slot\":0,\"bit\":2}]}",
                "{\"extra_buttons\":[{\"slot\":0,\"bit\":0}]}"}) {
            TouchLayoutStore.LoadResult result = TouchLayoutStore.load(bad);
            assertEquals(bad, TouchLayoutStore.Status.INVALID, result.status());
            assertNull(bad, result.layout());
            assertNotNull(bad, result.error());
        }
    }

    @Test
    public void extrasTakeTheLowestFreeSlotUpToTwentyFour() {
        TouchLayoutStore store = new TouchLayoutStore();
        // An empty store hands out slots 0, 1 and 2 in turn.
        for (int i = 0; i < 3; i++) assertEquals(i, store.addExtra(4096, false, false, 0, 0).slot());
        store.setGeometry("custom_1", box(.1f));
        store.setGeometry("custom_2", box(.2f));
        store.setGeometry("custom_9", box(.9f));
        // Removing slot 1 also drops custom_1's geometry; removing 9, which holds no extra, leaves
        // custom_9 in place.
        store.removeExtra(1);
        store.removeExtra(9);
        assertNull("its geometry goes", store.geometry("custom_1"));
        assertEquals(box(.2f), store.geometry("custom_2"));
        assertEquals("no extra there", box(.9f), store.geometry("custom_9"));

        TouchLayoutStore.Extra touch = store.addExtra(0, true, true, 1.5f, Float.NaN);
        // The next add takes slot 1, the lowest free one, not slot 3.
        assertEquals(1, touch.slot());
        // A non-touch extra with mask 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> store.addExtra(0, false, false, 0, 0));
        int added = 0;
        while (store.addExtra(8, true, false, 0, 0) != null) added++;
        assertEquals(24 - 3, added);
        // The out-of-range target of -1 and 2 comes back after serialize and load as 0 and 1.
        store.setTarget(1, -1f, 2f);

        TouchLayoutStore back = TouchLayoutStore.load(store.serialize()).layout();
        assertEquals(24, back.extras().size());
        assertEquals("touch: no mask or toggle, clamped",
                new TouchLayoutStore.Extra(1, 0, false, true, 0f, 1f), back.extras().get(2));
    }

    @Test
    public void editsStayInTheirOwnCopy() throws Exception {
        TouchLayoutStore store = TouchLayoutStore.load(SAVED).layout();
        // Every edit below goes to the copy; the asserts check that the original keeps its values.
        TouchLayoutStore copy = store.copy();
        copy.setGeometry("a", box(.5f));
        copy.setHidden("a", false);
        copy.addExtra(1, false, false, 0, 0);
        assertEquals(.1f, store.geometry("a").x(), 0f);
        assertTrue(store.hidden("a"));
        assertEquals(2, store.extras().size());
        // Unhiding removes the key instead of storing false, and a store with nothing hidden
        // writes no hidden_buttons section at all.
        assertFalse("unhiding deletes the key",
                new JSONObject(copy.serialize()).getJSONObject("hidden_buttons").has("a"));
        TouchLayoutStore fresh = new TouchLayoutStore();
        fresh.setHidden("a", false);
        assertFalse(fresh.serialize().contains("hidden_buttons"));

        // analog hands back a copy, so writing to it leaves the stored mode at 1.
        store.analog(true).put("mode", 9);
        assertEquals(1, store.analog(true).getInt("mode"));
        // A stick with no saved settings gives an empty object.
        assertEquals(0, store.analog(false).length());
        JSONObject settings = new JSONObject().put("k", 1);
        // setAnalog keeps its own copy, so changing settings afterwards doesn't reach the store.
        store.setAnalog(false, settings);
        settings.put("k", 2);
        assertEquals(1, store.analog(false).getInt("k"));
    }
}
