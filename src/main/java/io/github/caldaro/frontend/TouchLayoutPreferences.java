/*
 * Persists the touch layout as one JSON string under a single key in private SharedPreferences,
 * leaving parsing and serialization to TouchLayoutStore. Failures are logged and reported through
 * the result or the boolean instead of being thrown.
 */
package io.github.caldaro.frontend;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

final class TouchLayoutPreferences {
    private static final String TAG = "TouchLayoutPreferences";
    private static final String KEY = "layout";

    private final SharedPreferences preferences;

    TouchLayoutPreferences(Context context) {
        preferences = context.getSharedPreferences("touch-layout", Context.MODE_PRIVATE);
    }

    TouchLayoutStore.LoadResult load() {
        TouchLayoutStore.LoadResult result;
        try {
            // An absent key gives null, which TouchLayoutStore reports as MISSING.
            result = TouchLayoutStore.load(preferences.getString(KEY, null));
        } catch (RuntimeException e) {
            // Runtime errors while parsing become an INVALID result, so callers always receive a
            // LoadResult.
            result = TouchLayoutStore.invalid(e);
        }
        if (result.status() == TouchLayoutStore.Status.INVALID) {
            Log.w(TAG, "Could not read saved touch layout", result.error());
        }
        return result;
    }

    boolean save(TouchLayoutStore layout) {
        try {
            // commit writes synchronously and returns false if the write fails.
            if (preferences.edit().putString(KEY, layout.serialize()).commit()) return true;
            Log.w(TAG, "Could not commit touch layout");
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not save touch layout", e);
        }
        return false;
    }
}
