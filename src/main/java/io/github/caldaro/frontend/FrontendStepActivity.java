package io.github.caldaro.frontend;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.system.Os;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/** Runs one caldaro step in its own process. */
public class FrontendStepActivity extends GameActivity {
  /**
   * Result intent extra that holds the unmapped native exit code.
   */
  public static final String EXTRA_EXIT_CODE = "exit_code";
  /**
   * Intent extra whose value becomes the overlay title, or part of it.
   */
  public static final String EXTRA_STEP_LABEL = "step_label";

  private static final String TAG = "FrontendStep";

  /** Above this size, or when the size is unknown, a picked file is symlinked instead of copied. */
  private static final long SMALL_FILE = 16L * 1024 * 1024;

  /**
   * Descriptors behind the /proc/self/fd symlinks; they must stay open for the links to resolve.
   */
  private final List<ParcelFileDescriptor> picked = new ArrayList<>();
  /**
   * Posts on the main looper; onDestroy removes the countdown from it.
   */
  private final Handler overlayHandler = new Handler(Looper.getMainLooper());
  private Runnable countdownTick;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Skipped when mLayout is null, in which case no overlay is shown.
    attachSetupOverlay();
  }

  /**
   * Covers the SDL layout with a plain "please wait" screen. For a --dump-elfs scan, a live
   * countdown of the scan time is shown as well.
   */
  private void attachSetupOverlay() {
    if (mLayout == null) {
      return;
    }
    String[] arguments = getIntent() != null ? getIntent().getStringArrayExtra("args") : null;
    String step = getIntent() != null ? getIntent().getStringExtra(EXTRA_STEP_LABEL) : null;
    // The checks run in order, --dump-elfs first, then firmware, content and save import, and the
    // first match picks the text.
    int scanSeconds = parseDumpSeconds(arguments);
    String title;
    String explanation;
    if (scanSeconds > 0) {
      title = "Setup: scanning the game's code";
      explanation =
          "The game runs silently in the background for about "
              + scanSeconds
              + " seconds to find its code, then setup continues automatically to build the native code."
              + "\n\nThis is part of setup, not the full game yet. Please wait and do not close the app.";
    } else if (hasArg(arguments, "--install-firmware")) {
      title = "Setup: installing the firmware";
      explanation = "Please wait. Setup will continue automatically.";
    } else if (hasArg(arguments, "--install-content")) {
      // The step label is used only when it is non-empty; otherwise a fixed title is shown.
      title = step != null && !step.isEmpty() ? "Setup: " + step : "Setup: installing content";
      explanation = "Please wait. Setup will continue automatically.";
    } else if (hasArg(arguments, "--import-save")) {
      title = "Importing Vita save";
      explanation = "Please wait.";
    } else {
      title = step != null && !step.isEmpty() ? step : "Setup";
      explanation = "Please wait.";
    }
    int pad = Math.round(32 * getResources().getDisplayMetrics().density);
    LinearLayout overlay = new LinearLayout(this);
    overlay.setOrientation(LinearLayout.VERTICAL);
    overlay.setGravity(Gravity.CENTER);
    overlay.setPadding(pad, pad, pad, pad);
    // The alpha byte 0xE6 makes the dark background about 90% opaque.
    overlay.setBackgroundColor(0xE6141414);
    // Swallow taps so they never reach the views underneath.
    overlay.setClickable(true);
    overlay.setFocusable(true);

    ProgressBar spinner = new ProgressBar(this);
    spinner.setIndeterminate(true);
    overlay.addView(spinner);

    TextView heading = new TextView(this);
    heading.setText(title);
    heading.setTextColor(0xFFFFFFFF);
    heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    heading.setTypeface(Typeface.DEFAULT_BOLD);
    heading.setGravity(Gravity.CENTER);
    heading.setPadding(0, Math.round(16 * getResources().getDisplayMetrics().density), 0, 0);
    overlay.addView(heading);

    TextView counter = new TextView(this);
    counter.setTextColor(0xFF90CAF9);
    counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    counter.setTypeface(Typeface.DEFAULT_BOLD);
    counter.setGravity(Gravity.CENTER);
    counter.setPadding(0, Math.round(8 * getResources().getDisplayMetrics().density), 0, 0);
    if (scanSeconds > 0) {
      overlay.addView(counter);
      // elapsedRealtime is monotonic, so wall-clock changes do not disturb the countdown.
      long deadline = SystemClock.elapsedRealtime() + scanSeconds * 1000L;
      countdownTick =
          new Runnable() {
            @Override
            public void run() {
              // Adding 999 rounds up, so 1500 ms left shows "2 seconds"; at 0 the callback stops
              // posting itself and shows the finishing text.
              long left = (deadline - SystemClock.elapsedRealtime() + 999) / 1000;
              if (left > 0) {
                counter.setText("About " + left + (left == 1 ? " second" : " seconds") + " left…");
                overlayHandler.postDelayed(this, 1000);
              } else {
                counter.setText("Finishing scan…");
              }
            }
          };
      // Runs once at once so the counter has text before the first re-post.
      countdownTick.run();
    }

    TextView body = new TextView(this);
    body.setText(explanation);
    body.setTextColor(0xFFD0D0D0);
    body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    body.setGravity(Gravity.CENTER);
    body.setPadding(0, Math.round(12 * getResources().getDisplayMetrics().density), 0, 0);
    overlay.addView(body);

    // Added last and at full size, so it sits above the SDL views.
    mLayout.addView(overlay, new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
  }

  private static boolean hasArg(String[] arguments, String wanted) {
    if (arguments == null) {
      return false;
    }
    for (String argument : arguments) {
      if (wanted.equals(argument)) {
        return true;
      }
    }
    return false;
  }

  /** Seconds given after --dump-elfs: 45 if unparsable, 0 if absent. */
  private static int parseDumpSeconds(String[] arguments) {
    // Examples: "--dump-elfs 12.3" gives 13, "-5" gives 0, "abc" gives 45, and a trailing
    // "--dump-elfs" with no value gives 0, because the loop needs a following element.
    if (arguments == null) {
      return 0;
    }
    for (int i = 0; i + 1 < arguments.length; i++) {
      if ("--dump-elfs".equals(arguments[i])) {
        try {
          return Math.max(0, (int) Math.ceil(Double.parseDouble(arguments[i + 1])));
        } catch (NumberFormatException ignored) {
          return 45;
        }
      }
    }
    return 0;
  }

  /**
   * Replaces content:// arguments with file paths. Each picked file keeps its display name in a
   * per-argument cache directory; large files, or those of unknown size, are symlinked to the open
   * descriptor, small ones are copied.
   */
  @Override
  protected String[] getArguments() {
    // The array from the superclass is rewritten in place and returned.
    String[] arguments = super.getArguments();
    for (int i = 0; i < arguments.length; i++) {
      if (!arguments[i].startsWith("content://")) {
        continue;
      }
      Uri uri = Uri.parse(arguments[i]);
      try {
        ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
        // A null descriptor leaves the argument as the original URI.
        if (descriptor == null) {
          continue;
        }
        String displayName = displayName(uri);
        int dot = displayName.lastIndexOf('.');
        // The extension is lowercased and the base name has disallowed characters replaced, so "My
        // Game:1.ZIP" becomes "My Game_1.zip".
        String extension = dot >= 0 ? displayName.substring(dot).toLowerCase(Locale.ROOT) : "";
        String base = dot >= 0 ? displayName.substring(0, dot) : displayName;
        base = base.replaceAll("[^A-Za-z0-9._ ()\\[\\]-]", "_");
        // One directory per argument index keeps two picked files from colliding, and clearing old
        // entries removes earlier runs' files so the new symlink or copy can be created.
        File slot = new File(getCacheDir(), "picked-" + i);
        slot.mkdirs();
        File[] stale = slot.listFiles();
        if (stale != null) {
          for (File old : stale) {
            old.delete();
          }
        }
        // A name such as ".zip" leaves an empty base, which becomes "picked.zip".
        if (base.isEmpty()) {
          base = "picked";
        }
        File link = new File(slot, base + extension);
        // getStatSize returns a negative value when the size is unknown, which takes the symlink
        // branch.
        long size = descriptor.getStatSize();
        if (size < 0 || size > SMALL_FILE) {
          // Keep the descriptor open so the /proc/self/fd link stays valid.
          picked.add(descriptor);
          // The link points into this process's own descriptor table, so it resolves only inside
          // this process and only while the descriptor stays open.
          Os.symlink("/proc/self/fd/" + descriptor.getFd(), link.getPath());
          Log.i(TAG, "picked " + displayName + " (" + size + " bytes) as " + link);
        } else {
          // AutoCloseInputStream closes the descriptor when the copy finishes, so copied files
          // hold no descriptor.
          try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
              FileOutputStream output = new FileOutputStream(link)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) > 0; ) {
              output.write(buffer, 0, read);
            }
          }
          Log.i(TAG, "picked " + displayName + " (" + size + " bytes) copied to " + link);
        }
        arguments[i] = link.getPath();
      } catch (Exception failure) {
        // A failure on one argument is logged and the loop continues with the rest.
        Log.e(TAG, "can't open " + uri, failure);
      }
    }
    return arguments;
  }

  private String displayName(Uri uri) {
    // Uses the provider's display name, then the URI's last path segment, then an empty string.
    try (Cursor cursor = getContentResolver().query(uri,
        new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
        return cursor.getString(0);
      }
    } catch (Exception failure) {
      Log.w(TAG, "no name for " + uri, failure);
    }
    String path = uri.getLastPathSegment();
    return path != null ? path : "";
  }

  @Override
  protected void main() {
    String soName = getMainSharedObject();
    String funcName = getMainFunction();
    String[] args = getArguments();
    Log.i(TAG, "step: " + String.join(" ", args));
    // Starts at 1 so that a launch that throws still reports failure.
    int exit = 1;
    try {
      exit = SDLActivity.nativeRunMain(soName, funcName, args);
    } catch (RuntimeException | LinkageError failure) {
      Log.e(TAG, "Native setup launch failed", failure);
      // The failure is logged and also recorded through ImportDiagnostics with its stack trace.
      ImportDiagnostics.note(
          this, "Native setup launch failed: " + Log.getStackTraceString(failure));
    }
    Log.i(TAG, "step ended with " + exit);
    // exit 0 maps to RESULT_OK. Otherwise 1 + exit keeps positive codes clear of RESULT_CANCELED
    // (0), so exit 2 gives 3, and a negative exit gives RESULT_FIRST_USER (1). The raw code also
    // travels in EXTRA_EXIT_CODE.
    setResult(exit == 0 ? RESULT_OK : exit > 0 ? 1 + exit : RESULT_FIRST_USER,
        new Intent().putExtra(EXTRA_EXIT_CODE, exit));
  }

  /** Kills the step's process shortly after the activity finishes. */
  @Override
  protected void onDestroy() {
    // Stops the countdown so it never posts to views that are being torn down.
    if (countdownTick != null) {
      overlayHandler.removeCallbacks(countdownTick);
    }
    super.onDestroy();
    // Only a real finish kills the process, not a recreation; the kill runs 300 ms later on the
    // main looper rather than inside onDestroy.
    if (isFinishing()) {
      new Handler(Looper.getMainLooper())
          .postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }
  }

  /** The step shows no on-screen controls and ignores keys, motion and Back. */
  @Override
  public void configureOnScreenControls(
      boolean visible, int style, int size, float[] matrix, int opacity, String layoutJson) {}

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Returning true consumes every key event.
    return true;
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    // Consumes every generic motion event as well.
    return true;
  }

  /**
   * Left empty so Back cannot finish the step early.
   */
  @Override
  public void onBackPressed() {}
}
