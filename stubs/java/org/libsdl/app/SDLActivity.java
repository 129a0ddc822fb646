/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no package registry serves.
 * Only the members this app calls are here, written from those callers: the layout that is the
 * content view, the step's arguments, the main library and its function, main() on a thread of
 * its own (the activity finishes when it returns), and the two native entry points,
 * nativeRunMain and onNativeTouch, which hand over to the stand-in for the native front end
 * (standin.NativeFrontend).
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.io.File;

import standin.NativeFrontend;

public class SDLActivity extends Activity {
    /** The activity that the native side talks to. */
    public static volatile SDLActivity mSingleton;

    /** The content view; the app lays its own views over the game in it. */
    protected RelativeLayout mLayout;

    private Thread sdlThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    /** Once the activity is created, main() runs on a thread of its own. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (sdlThread != null) return;
        sdlThread = new Thread(() -> {
            try {
                main();
            } finally {
                runOnUiThread(this::finish);
            }
        }, "SDLThread");
        sdlThread.start();
    }

    /** The command line handed to the main function. */
    protected String[] getArguments() {
        return new String[0];
    }

    /** The library that holds the main function, in the app's native library folder. */
    protected String getMainSharedObject() {
        return getApplicationInfo().nativeLibraryDir + "/libmain.so";
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    /** Runs the main function with the arguments; the activity finishes when it returns. */
    protected void main() {
        nativeRunMain(getMainSharedObject(), getMainFunction(), getArguments());
    }

    /** Loads the library and runs its main function with the arguments. */
    public static int nativeRunMain(String library, String function, Object arguments) {
        if (library == null || !new File(library).isFile()) {
            throw new UnsatisfiedLinkError("dlopen failed: library \"" + library + "\" not found");
        }
        if (!"SDL_main".equals(function)) {
            throw new UnsatisfiedLinkError("undefined symbol: " + function);
        }
        return NativeFrontend.main(mSingleton, (String[]) arguments);
    }

    /** A touch on the game's screen; x and y run from 0 to 1 across the view. */
    public static void onNativeTouch(int touchDevId, int pointerFingerId, int action,
                                     float x, float y, float p) {
        NativeFrontend.touch(touchDevId, pointerFingerId, action, x, y, p);
    }
}
