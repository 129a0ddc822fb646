/*
 * Starts the app's SetupActivity under Robolectric the way the launcher would, with the intent's
 * action and build-tools extras optionally replaced from system properties. It then runs the host
 * until no activity is on top or the top one is not a SetupActivity. It picks the screen: the
 * latest dialog if it is still showing, otherwise the top activity's window. It prints that
 * screen's visible texts depth first and draws it into a PNG at the display's pixel size. If
 * nothing is shown, it prints the build tools log from the app's external files folder instead.
 */
package io.github.caldaro.frontend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: `mvn test -Dtest=AppLauncher` opens the app as the launcher does, under Robolectric,
 * then prints the texts of the screen that is shown and writes it to target/screen.png.
 * -Daction=... starts it through an app shortcut's action instead, and -Dbuildtools=MODE
 * -Dargs="..." runs the build tools test and prints its log. Its name keeps it out of the plain
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws IOException {
        Host host = new Host();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, SetupActivity.class.getName());
        // Only the action is replaced; the launcher category and class name stay, so the same
        // activity receives the shortcut's action.
        if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
        // Both extras are set together, so "args" holds null when only -Dbuildtools is given.
        if (System.getProperty("buildtools") != null) {
            intent.putExtra("buildtools", System.getProperty("buildtools"))
                    .putExtra("args", System.getProperty("args"));
        }
        host.start(intent);
        // The second argument is the limit passed to runUntil; the loop stops once SetupActivity
        // has finished with nothing after it or has been replaced.
        host.runUntil(() -> host.top() == null || !(host.top() instanceof SetupActivity), 10);
        Activity top = host.top();
        // A showing dialog wins over the activity under it; a latest dialog that was dismissed
        // falls back to the activity's window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView()
                : top != null ? top.getWindow().getDecorView() : null;
        if (screen == null) {
            System.out.println("No screen is shown: the app finished.");
            // The log exists only if the build tools run wrote it, so a run that merely finished
            // prints just the line above.
            File log = new File(host.app.getExternalFilesDir(null), "buildtools-test.log");
            if (log.isFile()) System.out.print(new String(Files.readAllBytes(log.toPath())));
            return;
        }
        // The chosen view differs from the activity's decor view only when a dialog was picked.
        System.out.println("== " + (top != null ? top.getClass().getSimpleName() : "")
                + (screen != top.getWindow().getDecorView() ? " (dialog)" : ""));
        print(screen);
        File png = new File("target/screen.png");
        // The view is measured and laid out at exactly the bitmap's size so it fills the image;
        // w411dp at xhdpi (2x) gives 822 pixels across.
        int width = host.app.getResources().getDisplayMetrics().widthPixels;
        int height = host.app.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /**
     * Recurses depth first in child order; an invisible or gone view is skipped together with its
     * whole subtree. Each non-empty TextView prints on its own line, and Buttons are wrapped in
     * brackets, e.g. "[Clear]".
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof android.widget.Button ? "[" : "")
                    + ((TextView) view).getText()
                    + (view instanceof android.widget.Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
