package io.github.caldaro.frontend;

import android.os.Bundle;
import android.widget.RelativeLayout;

import org.libsdl.app.SDLActivity;

/**
 * Plays the game: the native front end runs with the intent's "args" as its command line, and
 * the on-screen controls lie over SDL's layout.
 */
public class GameActivity extends SDLActivity {
    private OnScreenControls controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controls = new OnScreenControls(this, mLayout);
        mLayout.addView(controls, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /** The step's arguments, passed by the activity that started this one; none to play. */
    @Override
    protected String[] getArguments() {
        String[] arguments = getIntent() != null ? getIntent().getStringArrayExtra("args") : null;
        return arguments != null ? arguments : new String[0];
    }

    /** Called by the native front end from its own thread; the controls change on the UI thread. */
    public void configureOnScreenControls(boolean visible, int style, int size, float[] matrix,
                                          int opacity, String layoutJson) {
        runOnUiThread(() -> controls.configure(visible, style, size, matrix, opacity, layoutJson));
    }

    /** Back goes to the touch layout editor while it is open. */
    @Override
    public void onBackPressed() {
        if (!controls.back()) super.onBackPressed();
    }

    /** Leaving play lets go of every control, toggles included. */
    @Override
    protected void onPause() {
        super.onPause();
        controls.releaseAll();
    }
}
