/*
 * Wraps one JSONObject that holds the whole touch layout. Top-level keys hold per-control
 * geometry. Sections hold hidden flags, left and right analog settings, and an array of up to 24
 * extra buttons, each in a distinct slot. load parses and validates a string into a LoadResult.
 * Accessors then read with defaults, setters mutate the object in place, and serialize stamps the
 * version. An extra's id, "custom_" plus its slot, also names its geometry entry.
 */
package io.github.caldaro.frontend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class TouchLayoutStore {
    static final int DEFAULT_SHAPE = 0;
    static final int SHAPE_CIRCLE = 1;
    static final int SHAPE_SQUARE = 2;
    static final int RECTANGLE = 3;
    /**
     * Bounds both the number of extras and the slot numbers, which run from 0 to 23.
     */
    static final int MAX_EXTRAS = 24;

    private static final int VERSION = 1;
    private static final String VERSION_KEY = "version";
    private static final String HIDDEN = "hidden_buttons";
    private static final String ANALOG = "analog_settings";
    private static final String EXTRAS = "extra_buttons";

    private final JSONObject data;

    TouchLayoutStore() {
        this(new JSONObject());
    }

    private TouchLayoutStore(JSONObject data) {
        this.data = data;
    }

    static LoadResult load(String value) {
        // Nothing saved yields an empty layout rather than an error.
        if (value == null) return new LoadResult(Status.MISSING, new TouchLayoutStore(), null);
        try {
            JSONTokener tokenizer = new JSONTokener(value);
            Object parsed = tokenizer.nextValue();
            // nextClean returns '\0' only at end of input, so trailing text such as "{}x" is
            // rejected, as is a top-level array.
            if (!(parsed instanceof JSONObject data) || tokenizer.nextClean() != '\0') {
                throw new JSONException("Expected a touch layout object");
            }
            // A layout without a version key is accepted as the current version.
            if (data.has(VERSION_KEY) && data.getInt(VERSION_KEY) != VERSION) {
                throw new JSONException("Unsupported touch layout version");
            }
            var store = new TouchLayoutStore(data);
            // Any JSONException from validation becomes an INVALID result below.
            store.validate();
            return new LoadResult(Status.LOADED, store, null);
        } catch (JSONException e) {
            return invalid(e);
        }
    }

    static LoadResult invalid(Exception e) {
        return new LoadResult(Status.INVALID, null, e);
    }

    /**
     * Checks every section's types and ranges up front, throwing JSONException on the first bad
     * value, so the opt-style readers can rely on each extra being an object.
     */
    private void validate() throws JSONException {
        if (data.has(HIDDEN)) {
            JSONObject hidden = data.getJSONObject(HIDDEN);
            var names = hidden.keys();
            while (names.hasNext()) hidden.getBoolean(names.next());
        }
        if (data.has(ANALOG)) {
            JSONObject analog = data.getJSONObject(ANALOG);
            var sides = analog.keys();
            while (sides.hasNext()) analog.getJSONObject(sides.next());
        }
        if (data.has(EXTRAS)) {
            JSONArray extras = data.getJSONArray(EXTRAS);
            if (extras.length() > MAX_EXTRAS) throw new JSONException("Too many extra buttons");
            boolean[] slots = new boolean[MAX_EXTRAS];
            for (int i = 0; i < extras.length(); i++) {
                JSONObject extra = extras.getJSONObject(i);
                int slot = extra.getInt("slot");
                // The slots array catches duplicates: two extras both using slot 3 fail here.
                if (slot < 0 || slot >= MAX_EXTRAS || slots[slot]) {
                    throw new JSONException("Invalid extra button slot");
                }
                slots[slot] = true;
                boolean touch = extra.optBoolean("touch", false);
                // Touch extras carry no button mask, so only non-touch extras are checked.
                if (!touch && !validMask(extra.getInt("bit"))) {
                    throw new JSONException("Invalid extra button mask");
                }
            }
        }
        // Every other top-level key must be a geometry object with finite x, y, w and h, and with
        // positive width and height.
        var keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals(VERSION_KEY) || key.equals(ANALOG) || key.equals(EXTRAS)
                    || key.equals(HIDDEN)) {
                continue;
            }
            JSONObject geometry = data.getJSONObject(key);
            if (!finite(geometry.getDouble("x")) || !finite(geometry.getDouble("y"))
                    || !finite(geometry.getDouble("w")) || !finite(geometry.getDouble("h"))
                    || geometry.getDouble("w") <= 0 || geometry.getDouble("h") <= 0) {
                throw new JSONException("Invalid geometry for " + key);
            }
        }
    }

    private static boolean finite(double value) {
        // Checked after narrowing to float because geometry() reads floats; 1e39 is a finite
        // double but becomes infinity as a float and is rejected.
        return Float.isFinite((float) value);
    }

    String serialize() {
        // Writes the version into data itself, so serializing also mutates the store.
        put(data, VERSION_KEY, VERSION);
        return data.toString();
    }

    TouchLayoutStore copy() {
        return new TouchLayoutStore(copyObject(data));
    }

    Geometry geometry(String id) {
        JSONObject item = data.optJSONObject(id);
        if (item == null) return null;
        // The shape is clamped into 0 to 3: 7 becomes 3 and -1 becomes 0.
        int shape = Math.max(DEFAULT_SHAPE, Math.min(RECTANGLE, item.optInt("shape", DEFAULT_SHAPE)));
        return new Geometry((float) item.optDouble("x"), (float) item.optDouble("y"),
                (float) item.optDouble("w"), (float) item.optDouble("h"), shape);
    }

    void setGeometry(String id, Geometry geometry) {
        JSONObject item = new JSONObject();
        put(item, "x", geometry.x());
        put(item, "y", geometry.y());
        put(item, "w", geometry.width());
        put(item, "h", geometry.height());
        put(item, "shape", geometry.shape());
        // Replaces the whole entry, so any other keys it held are dropped.
        put(data, id, item);
    }

    boolean hidden(String id) {
        JSONObject hidden = data.optJSONObject(HIDDEN);
        return hidden != null && hidden.optBoolean(id, false);
    }

    void setHidden(String id, boolean value) {
        // Only true is stored; false removes the key, so the section lists just the hidden ids.
        if (value) put(section(HIDDEN), id, true);
        else if (data.has(HIDDEN)) data.optJSONObject(HIDDEN).remove(id);
    }

    JSONObject analog(boolean left) {
        JSONObject analog = data.optJSONObject(ANALOG);
        JSONObject settings = analog == null ? null
                : analog.optJSONObject(left ? "left" : "right");
        // Returns a copy, or an empty object if absent, so caller edits reach the store only
        // through setAnalog.
        return settings == null ? new JSONObject() : copyObject(settings);
    }

    void setAnalog(boolean left, JSONObject settings) {
        // Stores a copy so later changes to the caller's object do not leak in.
        put(section(ANALOG), left ? "left" : "right", copyObject(settings));
    }

    List<Extra> extras() {
        JSONArray array = data.optJSONArray(EXTRAS);
        var extras = new ArrayList<Extra>();
        if (array == null) return extras;
        for (int i = 0; i < array.length(); i++) {
            JSONObject extra = array.optJSONObject(i);
            boolean touch = extra.optBoolean("touch", false);
            extras.add(new Extra(extra.optInt("slot"),
                    touch ? 0 : extra.optInt("bit"),
                    !touch && extra.optBoolean("toggle", false), touch,
                    TouchTargetMap.safe((float) extra.optDouble("targetX", .5)),
                    TouchTargetMap.safe((float) extra.optDouble("targetY", .5))));
        }
        return extras;
    }

    Extra addExtra(int mask, boolean toggle, boolean touch, float targetX, float targetY) {
        if (!touch && !validMask(mask)) {
            throw new IllegalArgumentException("Invalid button combination");
        }
        // Takes the lowest free slot: with 0, 1 and 3 used, the new extra gets 2. Returns null
        // when all 24 slots are taken.
        boolean[] used = new boolean[MAX_EXTRAS];
        for (Extra extra : extras()) used[extra.slot()] = true;
        for (int slot = 0; slot < MAX_EXTRAS; slot++) {
            if (used[slot]) continue;
            JSONArray array = data.optJSONArray(EXTRAS);
            if (array == null) put(data, EXTRAS, array = new JSONArray());
            JSONObject extra = new JSONObject();
            put(extra, "slot", slot);
            put(extra, "bit", mask);
            put(extra, "toggle", toggle);
            put(extra, "touch", touch);
            put(extra, "targetX", TouchTargetMap.safe(targetX));
            put(extra, "targetY", TouchTargetMap.safe(targetY));
            array.put(extra);
            return new Extra(slot, mask, toggle, touch, TouchTargetMap.safe(targetX),
                            TouchTargetMap.safe(targetY));
        }
        return null;
    }

    void removeExtra(int slot) {
        JSONArray array = data.optJSONArray(EXTRAS);
        int index = indexOfExtra(array, slot);
        if (index >= 0) {
            array.remove(index);
            // Removing an extra also drops its geometry entry, keyed "custom_" plus its slot to
            // match Extra.id().
            data.remove("custom_" + slot);
        }
    }

    void setTarget(int slot, float targetX, float targetY) {
        JSONArray array = data.optJSONArray(EXTRAS);
        int index = indexOfExtra(array, slot);
        if (index >= 0) {
            JSONObject extra = array.optJSONObject(index);
            put(extra, "targetX", TouchTargetMap.safe(targetX));
            put(extra, "targetY", TouchTargetMap.safe(targetY));
        }
    }

    static boolean validMask(int mask) {
        // A valid mask is nonzero, uses only bits present in 0xFCF9, and is left unchanged by
        // resolveOpposites.
        return mask != 0 && (mask & ~0xFCF9) == 0
                && InputStateAggregator.resolveOpposites(mask) == mask;
    }

    private static int indexOfExtra(JSONArray array, int slot) {
        if (array == null) return -1;
        for (int i = 0; i < array.length(); i++) {
            // Entries without a slot compare as -1 and so never match.
            if (array.optJSONObject(i).optInt("slot", -1) == slot) return i;
        }
        return -1;
    }

    /**
     * Creates and attaches an empty section on first use, so writes always land inside data.
     */
    private JSONObject section(String key) {
        JSONObject section = data.optJSONObject(key);
        if (section == null) {
            section = new JSONObject();
            put(data, key, section);
        }
        return section;
    }

    /**
     * Deep-copies through a string round trip; reparsing its own output is not expected to fail,
     * so an error is rethrown unchecked.
     */
    static JSONObject copyObject(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * JSONObject.put rejects values such as non-finite doubles; this surfaces that as an unchecked
     * IllegalArgumentException.
     */
    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    enum Status { MISSING, LOADED, INVALID }

    record Geometry(float x, float y, float width, float height, int shape) {}

    record Extra(int slot, int mask, boolean toggle, boolean touch, float targetX, float targetY) {
        String id() {
            return "custom_" + slot;
        }
    }

    /**
     * layout is null only when the status is INVALID, and error is set only then.
     */
    record LoadResult(Status status, TouchLayoutStore layout, Exception error) {}
}
