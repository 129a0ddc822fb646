/*
 * Routes each launch of the app. In a debuggable build, an intent extra can hand the activity to a
 * build tools test. Otherwise it republishes two launcher shortcuts and follows a shortcut action
 * if one came in. A game that still needs setup goes to the build wizard; a set-up game first
 * passes the optional GPU driver offer and then starts with the launch extras. The offer reads the
 * GPU model through a throwaway EGL pbuffer context and asks in a dialog. On consent it downloads
 * a zip on a worker thread and checks its byte count and SHA-256 before renaming it into place. A
 * stored preference flag or any zip in the drivers folder suppresses the offer, and every way
 * through the dialogs runs the caller's callback once.
 */
package io.github.caldaro.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Launcher entry point: decides where we go.
 *
 * Game not set up yet -> the build wizard. Set up -> the game, after
 * the driver offer: on Adreno 711-799, where Qualcomm's Vulkan driver
 * draws some effects wrong (fog and smoke as black rectangles), offer
 * to download the Turnip driver. Answered once, remembered.
 * Also handles the app shortcut actions and, in debuggable builds,
 * the build tools test.
 */
public class SetupActivity extends Activity {
    /** App shortcut "Add an add-on": opens the build wizard in its
     *  add-on mode. */
    static final String ACTION_ADD_ADDON =
        "io.github.caldaro.frontend.ADD_ADDON";

    /** App shortcut "Import a Vita save": opens the save import
     *  once the game is set up. */
    static final String ACTION_IMPORT_SAVE =
        "io.github.caldaro.frontend.IMPORT_SAVE";

    /** Request code of the build tools self-test: when it returns,
     *  the exit code is logged and the activity finishes on its own
     *  (a headless session must come back by itself). */
    private static final int REQUEST_FRONTEND_TEST = 1;

    private static final String TAG = "SetupActivity";
    /**
     * Preferences file that, in this class, holds only the driver offer flag.
     */
    private static final String PREFS = "setup";
    /**
     * Set true when the user picks "Don't ask again" or a download succeeds; once true,
     * shouldOffer returns false before any GPU probe.
     */
    private static final String KEY_DRIVER_ANSWERED =
        "driver_offer_answered";

    // The offered build: MrPurple666/purple-turnip release T23-toasted,
    // Mesa 26.0.0.
    private static final String DRIVER_URL =
        "https://github.com/MrPurple666/purple-turnip/releases/download"
            + "/vturnip_mrpurple_T23-toasted.adpkg"
            + "/turnip_mrpurple_T23-toasted.adpkg.zip";
    /**
     * Display name shown in both the offer dialog and the progress dialog.
     */
    private static final String DRIVER_NAME =
        "Turnip T23 (Mr. Purple, Mesa 26.0.0)";
    /**
     * Exact expected byte count: fetch stops reading once more than this has arrived and rejects
     * any other total.
     */
    private static final int DRIVER_SIZE = 3_558_070;
    /**
     * Expected SHA-256 as lowercase hex, the same format fetch builds with %02x for each digest
     * byte, so a plain string compare works.
     */
    private static final String DRIVER_SHA256 =
        "5d290bc1421af9fbe30ca35afa9e28bb"
            + "27f03daf3648203afe83a34e56620b82";
    /**
     * Final name inside the drivers folder. The download is written to this name plus ".part" and
     * renamed only after it checks out, so a half-written file never ends in .zip and never
     * suppresses the offer.
     */
    private static final String DRIVER_FILE =
        "turnip_mrpurple_T23-toasted.adpkg.zip";

    /**
     * Main-thread handler the build tools test worker uses to finish the activity on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The test mode takes over before shortcuts or routing; normal launch goes on only when it
        // returns false.
        if (buildToolsTest()) return;
        publishShortcuts();
        String action = getIntent() != null
            ? getIntent().getAction() : null;
        // The add-on shortcut opens the wizard whether or not setup is done, with the extra
        // selecting its add-on mode.
        if (ACTION_ADD_ADDON.equals(action)) {
            startActivity(new Intent(this, BuildActivity.class)
                .putExtra("add_addon", true));
            finish();
            return;
        }
        // Save import needs a set-up game; without one this falls through to the check below,
        // which opens the wizard instead.
        if (ACTION_IMPORT_SAVE.equals(action)
            && !BuildActivity.needsSetup(this)) {
            startActivity(new Intent(this, SaveImportActivity.class));
            finish();
            return;
        }
        if (BuildActivity.needsSetup(this)) {
            startActivity(new Intent(this, BuildActivity.class));
            finish();
            return;
        }
        // startGame runs either at once or after the dialog is answered; every branch of onCreate
        // ends in finish().
        offerDriver(this, this::startGame);
    }

    /** Offer Turnip when the device is an Adreno 711-799, no driver
     *  is downloaded yet and the offer was not declined for good.
     *  Otherwise runs the callback at once. The callback runs no
     *  matter how the dialog is answered. */
    static void offerDriver(Activity activity, Runnable then) {
        // With nothing to offer, the callback runs synchronously before this returns, so the game
        // starts straight away.
        if (!shouldOffer(activity)) { then.run(); return; }
        // Not cancelable, so back or an outside tap cannot close the dialog; one of the three
        // buttons must be pressed, and each leads to the callback.
        new AlertDialog.Builder(activity,
            android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("GPU driver")
            .setMessage("This device's own Vulkan driver (Qualcomm's) "
                + "draws some of this game's effects wrong: black "
                + "rectangles in fog and smoke.\n\n"
                + "Turnip, the open-source Mesa driver for Adreno "
                + "GPUs, draws them correctly. Download it now? "
                + "(" + DRIVER_NAME + ", 3.5 MB from github.com/"
                + "MrPurple666/purple-turnip, MIT licence.) It is "
                + "used by this game only, from the setup on.")
            .setCancelable(false)
            .setPositiveButton("Download",
                (d, w) -> download(activity, then))
            .setNeutralButton("Not now", (d, w) -> then.run())
            .setNegativeButton("Don't ask again",
                (d, w) -> {
                    // Only this button and a successful download store the answer. "Not now"
                    // leaves the flag unset, so the offer comes back at the next launch.
                    answered(activity);
                    then.run();
                })
            .show();
    }

    private static boolean shouldOffer(Context context) {
        // The stored answer is checked first, so later launches skip the EGL probe entirely.
        if (context.getSharedPreferences(PREFS,
            MODE_PRIVATE).getBoolean(KEY_DRIVER_ANSWERED, false))
            return false;
        // Any driver already downloaded settles it on its own.
        String[] files = driversDir(context).list();
        // list() gives null while the folder does not exist yet, as on a first run. A leftover
        // ".part" file does not count as a driver.
        if (files != null)
            for (String f : files)
                if (f.endsWith(".zip")) return false;
        // A model of 750 gives true, while 700 or 810 give false. A renderer string with no match
        // yields 0, which is also false.
        int model = adrenoModel();
        Log.i(TAG, "Adreno model " + model);
        return model >= 711 && model <= 799;
    }

    private static File driversDir(Context context) {
        // Prefers app-specific external storage and falls back to internal files when it is
        // unavailable. fetch uses the same path, so its writes and the shouldOffer check agree.
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(),
            "drivers");
    }

    private static void answered(Context context) {
        // apply() writes to disk asynchronously but updates the in-memory value at once, so a
        // later shouldOffer in the same process already sees it.
        context.getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DRIVER_ANSWERED, true)
            .apply();
    }

    /** Launcher shortcuts: publish the dynamic entries (safe at
     *  every open). */
    private void publishShortcuts() {
        // Any failure here, including a missing shortcut service, is logged and ignored so the
        // launch still goes on.
        try {
            android.content.pm.ShortcutManager shortcuts =
                getSystemService(android.content.pm.ShortcutManager.class);
            if (shortcuts == null) return;
            // NEW_TASK with CLEAR_TASK starts the shortcut in a fresh task, dropping the app's
            // earlier activities.
            Intent intent = new Intent(this, SetupActivity.class)
                .setAction(ACTION_ADD_ADDON)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            android.content.pm.ShortcutInfo shortcut =
                new android.content.pm.ShortcutInfo.Builder(
                    this, "add_addon")
                    .setShortLabel("Add an add-on")
                    .setLongLabel("Add an add-on (DLC)")
                    .setIcon(android.graphics.drawable.Icon
                        .createWithResource("android",
                            android.R.drawable.ic_input_add))
                    .setIntent(intent)
                    .build();
            Intent saveIntent = new Intent(this, SetupActivity.class)
                .setAction(ACTION_IMPORT_SAVE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            android.content.pm.ShortcutInfo saveShortcut =
                new android.content.pm.ShortcutInfo.Builder(
                    this, "import_save")
                    .setShortLabel("Import a Vita save")
                    .setLongLabel("Import a Vita save")
                    .setIcon(android.graphics.drawable.Icon
                        .createWithResource("android",
                            android.R.drawable.ic_menu_save))
                    .setIntent(saveIntent)
                    .build();
            // setDynamicShortcuts replaces the whole dynamic set, so repeating it at every open
            // keeps the same two entries without duplicates.
            shortcuts.setDynamicShortcuts(Arrays.asList(
                shortcut, saveShortcut));
        } catch (Exception e) {
            Log.w(TAG, "shortcuts", e);
        }
    }

    // The Adreno model number from the GL renderer string
    // (e.g. "Adreno (TM) 750"), 0 when there is none.
    private static int adrenoModel() {
        // Reading GL_RENDERER needs a current GL context, so this builds a 1x1 offscreen one only
        // for that query.
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) return 0;
        int[] version = new int[2];
        // The major version is written at index 0 and the minor at index 1 of the same array.
        if (!EGL14.eglInitialize(display, version, 0, version, 1))
            return 0;
        String renderer = null;
        try {
            // Asks for an ES 2 capable config with pbuffer support; the first match is enough.
            int[] configAttrs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // A successful call can still report zero configs, which is treated as a failed probe.
            if (!EGL14.eglChooseConfig(display, configAttrs, 0,
                configs, 0, 1, numConfigs, 0)
                || numConfigs[0] == 0)
                return 0;
            EGLContext ctx = EGL14.eglCreateContext(display, configs[0],
                EGL14.EGL_NO_CONTEXT,
                new int[] {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE }, 0);
            EGLSurface surf = EGL14.eglCreatePbufferSurface(display,
                configs[0],
                new int[] {
                    EGL14.EGL_WIDTH, 1,
                    EGL14.EGL_HEIGHT, 1,
                    EGL14.EGL_NONE }, 0);
            // The renderer is read only when the context became current; otherwise it stays null
            // and the result is 0.
            if (EGL14.eglMakeCurrent(display, surf, surf, ctx))
                renderer = android.opengl.GLES20.glGetString(
                    android.opengl.GLES20.GL_RENDERER);
            // The context and surface are unbound from this thread before they are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surf);
            EGL14.eglDestroyContext(display, ctx);
        } finally {
            // The finally block also runs on the early return taken when no config matched, so the
            // display is terminated on that path too.
            EGL14.eglTerminate(display);
        }
        if (renderer == null) return 0;
        java.util.regex.Matcher m =
            java.util.regex.Pattern
                .compile("Adreno[^0-9]*([0-9]{3})").matcher(renderer);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Fetch the zip, check it, and continue whether it worked out
     *  or not. */
    private static void download(Activity activity, Runnable then) {
        // The user cannot dismiss the progress dialog; it stays until the worker's result is
        // posted back.
        AlertDialog progress =
            new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("GPU driver")
                .setMessage("Downloading " + DRIVER_NAME + "…")
                .setCancelable(false)
                .show();
        // Bound to the main looper, so the dialogs and the callback run on the UI thread, not on
        // the worker.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // fetch blocks on network I/O, so it runs off the UI thread.
            String error = fetch(activity);
            handler.post(() -> {
                progress.dismiss();
                if (error == null) {
                    // Success stores the answer too, although the saved zip alone would also stop
                    // the offer.
                    answered(activity);
                    then.run();
                    return;
                }
                // On failure the flag stays unset and fetch has removed the partial file, so
                // shouldOffer fires again next launch, as the message says.
                new AlertDialog.Builder(activity,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("GPU driver")
                    .setMessage("The download failed: " + error
                        + "\n\nThe game runs with the device's own "
                        + "driver; the offer comes back next time.")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                        (d, w) -> then.run())
                    .show();
            });
        }).start();
    }

    /** Download and verify, on a background thread. Returns the
     *  failure text, null when done. */
    private static String fetch(Context context) {
        File dir = driversDir(context);
        File part = new File(dir, DRIVER_FILE + ".part");
        try {
            // A missing folder that cannot be created is reported as text rather than an
            // exception.
            if (!dir.isDirectory() && !dir.mkdirs())
                return "no folder " + dir;
            HttpURLConnection conn = (HttpURLConnection)
                new URL(DRIVER_URL).openConnection();
            // Timeouts are in milliseconds: 20 s to connect and 30 s for each read, so a stalled
            // transfer ends in an exception caught below.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            // An error HTTP status makes getInputStream throw, and the catch below turns that into
            // the failure text.
            try (InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int n;
                // Each chunk is both written and hashed, so the digest covers exactly the bytes on
                // disk.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    total += n;
                    // Stopping once past the expected size caps the disk used if the server sends
                    // something larger; the total check below then rejects it.
                    if (total > DRIVER_SIZE) break; // not the file
                }
            } finally {
                conn.disconnect();
            }
            StringBuilder hash = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so a byte of -1 prints as "ff" and the
            // 32 digest bytes give 64 characters.
            for (byte b : digest.digest())
                hash.append(String.format("%02x", b));
            // Size and hash must both match. A truncated body of 3,000,000 bytes fails on the size
            // alone.
            if (total != DRIVER_SIZE
                || !hash.toString().equals(DRIVER_SHA256)) {
                part.delete();
                return "the file is not the expected one ("
                    + total + " bytes)";
            }
            File zip = new File(dir, DRIVER_FILE);
            // Only the rename creates the .zip name, which is what shouldOffer looks for.
            if (!part.renameTo(zip)) return "could not save " + zip;
            return null;
        } catch (Exception e) {
            Log.e(TAG, "driver download", e);
            // Removing the partial file after any exception keeps a failed attempt from leaving
            // data behind.
            part.delete();
            // Some exceptions carry no message, so their toString is shown instead.
            return e.getMessage() != null
                ? e.getMessage() : e.toString();
        }
    }

    /** The build tools test, only in debuggable builds with the
     *  "buildtools" intent extra: unpacks the build tools and runs
     *  the self-test, the frontend step or a Python command line,
     *  logging with the elapsed time to buildtools-test.log.
     *  Returns true when it took over the activity. */
    private boolean buildToolsTest() {
        Intent intent = getIntent();
        String mode = intent != null
            ? intent.getStringExtra("buildtools") : null;
        // Without the extra, or in a build that is not debuggable, normal launch routing goes on.
        if (mode == null
            || (getApplicationInfo().flags
            & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            return false;
        // The test can run for minutes: keep the screen on.
        getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A bare TextView as the content shows which mode is running.
        TextView log = new TextView(this);
        log.setText("build tools test: " + mode);
        setContentView(log);
        String args = intent.getStringExtra("args");
        // Same base choice as driversDir: external app files when available, internal files
        // otherwise.
        File logFile = new File(getExternalFilesDir(null) != null
            ? getExternalFilesDir(null) : getFilesDir(),
            "buildtools-test.log");
        // This mode runs in another activity, so its log file and start time are kept in fields
        // for onActivityResult to write the result.
        if (mode.equals("frontend")) {
            testLog = logFile;
            testStart = System.currentTimeMillis();
            testLog("== frontend " + args);
            // The result comes back through onActivityResult, which
            // logs it and finishes the activity.
            startActivityForResult(new Intent(this,
                FrontendStepActivity.class)
                .putExtra("args", (args != null ? args : "")
                    .trim().split("\\s+")), REQUEST_FRONTEND_TEST);
            return true;
        }
        // The other modes run on a worker thread, since unpacking and running Python can take
        // minutes.
        new Thread(() -> {
            long t0 = System.currentTimeMillis();
            try (PrintWriter w = new PrintWriter(
                new FileWriter(logFile, true), true)) {
                Consumer<String> out = line -> {
                    // Prefixes seconds since t0 with one decimal in a width of 7: 2,500 ms prints
                    // as "    2.5".
                    String stamped = String.format(
                        Locale.ROOT, "%7.1f %s",
                        (System.currentTimeMillis() - t0) / 1000.0, line);
                    w.println(stamped);
                    Log.i(TAG, stamped);
                };
                out.accept("== " + mode
                    + (args != null ? " " + args : ""));
                try {
                    // Every mode needs the unpacked tools, so this runs before the kit and
                    // toolchain paths are taken.
                    BuildTools.unpack(this, out);
                    out.accept("unpacked or current");
                    String kit = BuildTools.kit(this).getPath();
                    String toolchain =
                        BuildTools.toolchain(this).getPath();
                    int code;
                    if (mode.equals("selftest")) {
                        // Write the script, cross-compile a library
                        // and load it into the app.
                        File script = new File(
                            getCacheDir(), "selftest.py");
                        File so = new File(
                            getCacheDir(), "libselftest.so");
                        try (FileOutputStream fo = new FileOutputStream(
                            script)) {
                            fo.write(SELFTEST_PY.getBytes(
                                java.nio.charset.StandardCharsets.UTF_8));
                        }
                        // The script reads its arguments in the order toolchain, kit, output, and
                        // this list keeps that order after the script path.
                        code = BuildTools.run(BuildTools.python(this,
                            Arrays.asList(script.getPath(), toolchain,
                                kit, so.getPath())), out);
                        if (code == 0) {
                            // The library is loaded only after exit code 0, so a failed compile is
                            // reported by its exit code rather than a load error.
                            System.load(so.getPath());
                            out.accept("loaded " + so + " into the app");
                        }
                    } else {
                        List<String> argv = new ArrayList<>();
                        // Other modes treat args as a whitespace-separated command line. In each
                        // word, {kit} and {toolchain} become the unpacked paths, so "{kit}/x.py"
                        // turns into the kit path followed by "/x.py".
                        String[] parts = (args != null ? args : "")
                            .trim().split("\\s+");
                        for (String part : parts) {
                            // Skips the empty element that splitting a blank string produces.
                            if (part.isEmpty()) continue;
                            argv.add(part
                                .replace("{kit}", kit)
                                .replace("{toolchain}", toolchain));
                        }
                        code = BuildTools.run(
                            BuildTools.python(this, argv), out);
                    }
                    out.accept("exit " + code);
                } catch (Throwable t) {
                    out.accept("failed: " + t);
                    Log.e(TAG, "build tools test", t);
                }
            } catch (IOException e) {
                Log.e(TAG, "build tools test log", e);
            }
            // Finishing after the log is closed, whatever the outcome, lets a headless session end
            // on its own.
            main.post(this::finish);
        }).start();
        // True tells onCreate to skip normal routing while the worker runs.
        return true;
    }

    /**
     * Start time for the frontend test's stamps, set before the first testLog call.
     */
    private long testStart;

    /**
     * Set only in frontend test mode; onActivityResult checks it to recognise a test return.
     */
    private File testLog;

    /** Append one stamped line to the test's own file. */
    private void testLog(String line) {
        // Same stamp format as the worker's log lines, so both modes produce comparable output.
        String stamped = String.format(Locale.ROOT, "%7.1f %s",
            (System.currentTimeMillis() - testStart) / 1000.0, line);
        Log.i(TAG, stamped);
        // Opens the file in append mode for each line, so nothing stays buffered between calls.
        try (FileWriter w = new FileWriter(testLog, true)) {
            w.write(stamped + "\n");
        } catch (IOException e) {
            Log.e(TAG, "test log", e);
        }
    }

    /** Return of the frontend step: exit code in the file,
     *  and the activity finished for good. */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Both the request code and a set log file are required before the result is logged and
        // the activity finished.
        if (request == REQUEST_FRONTEND_TEST && testLog != null) {
            testLog("frontend step result " + result + ", exit "
                + (data != null ? data.getIntExtra(FrontendStepActivity.EXTRA_EXIT_CODE, -1)
                : -1));
            finish();
        }
    }

    /** Self-test script: checks Python, capstone and yaml, then
     *  cross-compiles a small shared library with zig cc.
     *  Arguments: toolchain dir, kit dir, output library path. */
    private static final String SELFTEST_PY = String.join("\n",
        "import os, subprocess, sys, time",
        "import capstone, yaml",
        "toolchain, kit, out = sys.argv[1:4]",
        "print('python', sys.version.split()[0], sys.platform,"
            + " 'executable', sys.executable)",
        "md = capstone.Cs(capstone.CS_ARCH_ARM, capstone.CS_MODE_THUMB)",
        "print('capstone', capstone.__version__,"
            + " [i.mnemonic for i in md.disasm(bytes([0x70, 0x47]), 0)],"
            + " 'yaml', yaml.__version__)",
        "zig = os.path.join(toolchain, 'zig', 'zig')",
        "env = dict(os.environ,"
            + " ZIG_GLOBAL_CACHE_DIR=os.path.join(toolchain, 'cache'),"
            + " ZIG_LOCAL_CACHE_DIR=os.path.join(toolchain, 'cache'))",
        "print('zig', subprocess.run([zig, 'version'],"
            + " capture_output=True, text=True, env=env).stdout.strip())",
        "src = os.path.join(os.path.dirname(out), 'selftest.c')",
        "open(src, 'w').write('int selftest_answer(void) { return 42; }\\n')",
        "t = time.time()",
        "r = subprocess.run([zig, 'cc', '-target', 'aarch64-linux-musl',"
            + " '-shared', '-nostdlib', '-o', out, src],"
            + " capture_output=True, text=True, env=env)",
        "print('zig cc', r.returncode, f'{time.time() - t:.1f} s',"
            + " r.stderr.strip()[-500:])",
        "sys.exit(r.returncode)",
        "");

    private void startGame() {
        Intent intent = new Intent(this, GameActivity.class);
        Intent launcher = getIntent();
        // The launch intent's extras are forwarded, so anything passed to this activity also
        // reaches the game.
        if (launcher != null && launcher.getExtras() != null)
            intent.putExtras(launcher.getExtras());
        startActivity(intent);
        // Finishing takes this activity off the back stack, so back from the game does not land
        // here.
        finish();
    }
}
