/*
 * Runs the game's setup as a saved sequence of numbered steps: the current step, the picked files
 * and any add-on are kept in SharedPreferences, so setup can resume after this screen or the
 * process is gone. run() starts whichever step is saved. Firmware fetching, the version check and
 * the build go to BuildService, whose shared state the poll reads every half second through
 * onServiceProgress. The installs and the dump run in FrontendStepActivity and answer through
 * onActivityResult. Success moves to the next step and saves it, while failure keeps the step and
 * records an error so Try again resumes there. refresh() redraws every view from the step and a
 * snapshot of the service state.
 */
package io.github.caldaro.frontend;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets up the game step by step: gets and installs the firmware, installs the
 * user's copy of the game, checks it, runs it to dump its code and builds the
 * native code. Long steps run in {@link BuildService}, the others in
 * {@link FrontendStepActivity}.
 */
public class BuildActivity extends Activity {

    /**
     * Preferences file shared by the static helpers and the instance, so the service and this
     * screen read and write the same saved step.
     */
    private static final String PREFS = "build";
    private static final String KEY_STEP = "step";
    /**
     * The parts array is stored as JSON text. It is reset to "[]" when a build completes but kept
     * through failures, so a retry still has its files.
     */
    private static final String KEY_PARTS = "parts";
    /**
     * Present only while an add-on is pending; save() removes the key when addon is null, which
     * onCreate reads back as null.
     */
    private static final String KEY_ADDON = "addon";

    /**
     * The game's files as chosen by the user (via SAF):
     * [{"uri": ..., "name": ..., "license": ..., "license_name": ...}, ...].
     */
    private JSONArray parts;

    /** The add-on being installed, with the same keys as a part; null if none. */
    private JSONObject addon;

    /**
     * Views of the picking form, hidden together by refresh() once setup is busy or the game is
     * already built.
     */
    private final List<View> formViews = new ArrayList<>();

    private TextView partsView;
    private ProgressBar progressBar;
    private Button addButton;
    private Button licenseButton;
    private Button clearButton;
    private Button buildButton;
    private Button firmwareButton;
    private TextView hintView;
    private TextView firmwareView;

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them to tell pickers
     * apart from a finished front-end step.
     */
    private static final int REQUEST_PICK_PART = 1;
    private static final int REQUEST_PICK_LICENSE = 2;
    private static final int REQUEST_STEP = 3;
    private static final int REQUEST_PICK_ADDON = 4;
    private static final int REQUEST_PICK_ADDON_LICENSE = 5;
    private static final int REQUEST_PICK_FIRMWARE = 6;
    /**
     * When true and the game is already built, onCreate opens the add-on picker straight away.
     */
    static final String EXTRA_ADD_ADDON = "add_addon";

    private static final String TAG = "BuildActivity";

    /**
     * These names serve both as the file names that imports are saved under and as the paths
     * passed to --install-firmware.
     */
    private static final String FIRMWARE_PUP = "PSVUPDAT.PUP";
    private static final String FIRMWARE_SPKG = "PSP2UPDAT.PUP";
    /** The firmware 3.74 files. */
    private static final String[][] FIRMWARE_FILES = { // name, size, sha256
            {FIRMWARE_PUP, "133834240",
                    "6ef6dc8da6db026f28647713e473486d770087a605c52a8d751bfca7478386cf"},
            {FIRMWARE_SPKG, "56768512",
                    "f372d306a7f2711125bea29aa75cbcb1eb19724e9648478fba07b8d655b37344"},
    };

    /** No setup running: the user picks the files. */
    private static final int STEP_PICK = 0;
    /**
     * The indexes run in execution order because success advances with step + 1, and they also
     * index STEP_NAMES.
     */
    private static final int STEP_FIRMWARE = 1;
    private static final int STEP_INSTALL_FIRMWARE = 2;
    private static final int STEP_INSTALL_GAME = 3;
    private static final int STEP_CHECK = 4;
    private static final int STEP_DUMP = 5;
    /**
     * The last setup step: finishing it wraps back to STEP_PICK instead of incrementing into
     * STEP_INSTALL_ADDON.
     */
    private static final int STEP_BUILD = 6;
    /**
     * Never reached by incrementing. It is entered only through startAddon() and left in
     * onActivityResult.
     */
    private static final int STEP_INSTALL_ADDON = 7;
    /**
     * Indexed by step, so entry 0 (STEP_PICK) is empty because no name is shown while idle.
     */
    private static final String[] STEP_NAMES = {"", "Getting the firmware",
            "Installing the firmware", "Installing the game",
            "Checking the game's version",
            "Running the game to find its code", "Building the native code",
            "Installing the add-on"};
    /**
     * In-memory copy of the saved step, written back by save(). onServiceProgress replaces it when
     * the saved value changes elsewhere.
     */
    private int step;

    /** Whether this screen is in the foreground. */
    static volatile boolean visible = false;

    private Button retryButton;
    private Button playButton;

    /**
     * Main-thread handler. The poll and the firmware import's results are posted here so views are
     * only touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ScrollView logScroll;
    /**
     * Reposts itself every 500 ms. onResume starts it and onPause removes it, so polling happens
     * only while this screen is showing.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            onServiceProgress();
            main.postDelayed(this, 500);
        }
    };

    /** The app's external files folder, or its internal one without external storage. */
    static File gameDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal storage.
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            return external;
        }
        return context.getFilesDir();
    }

    /** The app's version and the build tools' digest: the build is redone when it changes. */
    static String stamp(Context context) {
        // Stays empty when the asset is missing or unreadable, so the stamp still forms, for
        // example "0-" when the version lookup fails as well.
        String digest = "";
        try (InputStream in = context.getAssets().open("buildtools.json")) {
            // Only zip_sha256 matters here. With version 42 the result reads "42-" followed by
            // that digest, and a change to either part makes needsSetup report a rebuild.
            digest = new JSONObject(new String(readAll(in),
                    StandardCharsets.UTF_8)).optString("zip_sha256");
        } catch (Exception e) {
            Log.w(TAG, "buildtools.json", e);
        }
        long version;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "version", e);
            version = 0;
        }
        return version + "-" + digest;
    }

    /** Whether the game still has to be (re)built here. */
    static boolean needsSetup(Context context) {
        // Without build tools nothing can be built, so no setup is offered at all.
        if (!BuildTools.present(context)) {
            return false;
        }
        // Any saved step other than STEP_PICK means a setup is part-way through and must be
        // finished.
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_STEP, STEP_PICK) != STEP_PICK) {
            return true;
        }
        File dir = gameDir(context);
        // listFiles returns null when the folder doesn't exist, which leaves installed false.
        File[] apps = new File(dir, "fs/ux0/app").listFiles();
        boolean installed = false;
        if (apps != null) {
            for (File app : apps) {
                // Any app folder holding an eboot.bin counts as installed.
                installed |= new File(app, "eboot.bin").isFile();
            }
        }
        // Built native libraries are recognised by their ssd_aot_ prefix and .so suffix in the
        // game folder.
        String[] built = dir.list((where, name) ->
                name.startsWith("ssd_aot_") && name.endsWith(".so"));
        // Both an installed game and at least one built library are needed, otherwise setup is
        // needed.
        if (!installed || built == null || built.length == 0) {
            return true;
        }
        File record = new File(dir, "android-build.json");
        // With no build record, the existing build is taken as current and no rebuild is asked
        // for.
        if (!record.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(record)) {
            // A stamp that differs from stamp() means the app or build tools changed, so a rebuild
            // is needed; an unreadable record also counts as needing one.
            return !new JSONObject(new String(readAll(in),
                    StandardCharsets.UTF_8)).optString("stamp")
                    .equals(stamp(context));
        } catch (Exception e) {
            return true;
        }
    }

    /** Records that the service finished the given step, if it is still the saved one. */
    static void advanceStepFromService(Context context, int done) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A completion for a step that is no longer saved, for example after Start over, is
        // ignored instead of moving the saved step.
        if (prefs.getInt(KEY_STEP, STEP_PICK) != done) {
            return;
        }
        // For example, done = 4 (check) saves 5 (dump); done = 6 (build) saves STEP_PICK.
        int next = done == STEP_BUILD ? STEP_PICK : done + 1;
        SharedPreferences.Editor edits = prefs.edit().putInt(KEY_STEP, next);
        if (next == STEP_PICK) {
            // The picked files are cleared only when the whole setup finishes.
            edits.putString(KEY_PARTS, "[]");
        }
        edits.apply();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during long steps.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        step = prefs.getInt(KEY_STEP, STEP_PICK);
        try {
            // Malformed saved JSON falls back to an empty list instead of failing the screen.
            parts = new JSONArray(prefs.getString(KEY_PARTS, "[]"));
        } catch (Exception e) {
            parts = new JSONArray();
        }
        try {
            // The add-on key exists only while one is pending; the "{}" default is never used
            // because contains() is checked first.
            addon = prefs.contains(KEY_ADDON)
                    ? new JSONObject(prefs.getString(KEY_ADDON, "{}")) : null;
        } catch (Exception e) {
            addon = null;
        }

        // 24 dp of padding, converted to pixels for this screen's density.
        int pad = dp(24);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        layout.addView(text("Set up " + gameName(), 26, true));
        // Computed once per creation. The blurb's wording and whether Build is enabled with no
        // files both depend on it.
        rebuild = canRebuild();
        TextView blurb = text(rebuild
                ? "This version of the app builds the game's native code again, "
                  + "from the game installed here: about " + buildMinutes()
                  + " minutes on a fast device, with 5 GB of free space while "
                  + "it runs. Keep the device charging. Your dump isn't "
                  + "needed (add it only to install the game again)."
                : "The game is built on this device from your own copy of it: "
                  + "a dump of the PS Vita game (a NoNpDrm "
                  + ".zip or .vpk; zip a dumped folder first), or a .pkg with "
                  + "its licence file (work.bin or .rif). Add the game's last "
                  + "update after it if the dump lacks it (its .pkg), and "
                  + "add-ons (DLC) the same way, or a rePatch mod (a .zip with "
                  + "its rePatch folder); add-ons and mods can also be added "
                  + "later, from the app icon's long-press menu. The PS Vita "
                  + "firmware comes from Sony's servers (about 180 MB), or "
                  + "from its files if you have them (version 3.74's "
                  + FIRMWARE_PUP + " and " + FIRMWARE_SPKG + ": Add firmware files)."
                  + "\n\nBuilding takes about " + buildMinutes()
                  + " minutes on a fast device and needs about 10 GB of free "
                  + "space (5 GB of it only while building). Keep the device "
                  + "charging. Nothing leaves the device.", 15, false);
        blurb.setPadding(0, dp(8), 0, dp(12));
        layout.addView(blurb);
        // The blurb joins formViews so it disappears with the form once setup starts.
        formViews.add(blurb);

        LinearLayout files = new LinearLayout(this);
        files.setOrientation(LinearLayout.HORIZONTAL);
        addButton = button("Add the game's files…",
                v -> pick(REQUEST_PICK_PART));
        licenseButton = button("Add a licence…",
                v -> pick(REQUEST_PICK_LICENSE));
        // Clearing saves at once, so the empty list also survives a restart.
        clearButton = button("Clear", v -> {
            parts = new JSONArray();
            save();
            refresh();
        });
        files.addView(addButton);
        files.addView(licenseButton);
        files.addView(clearButton);
        layout.addView(files);
        formViews.add(files);

        partsView = text("", 15, false);
        partsView.setPadding(0, dp(8), 0, dp(8));
        layout.addView(partsView);

        LinearLayout firmware = new LinearLayout(this);
        firmware.setOrientation(LinearLayout.HORIZONTAL);
        firmware.setGravity(Gravity.CENTER_VERTICAL);
        firmwareButton = button("Add firmware files…",
                v -> pickFirmware());
        firmwareView = text("", 15, false);
        firmware.addView(firmwareButton);
        firmware.addView(firmwareView,
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(firmware);
        formViews.add(firmware);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        buildButton = button("Build",
                v -> startSetup());
        // Clears the recorded error and reruns the saved step, which after a failure is the step
        // that failed.
        retryButton = button("Try again", v -> {
            BuildService.state.error = null;
            run();
        });
        playButton = button("Play",
                v -> play());
        // Keeps the picked files but returns to picking. The error is cleared under the state lock
        // because the service thread shares it.
        startOverButton = button("Start over", v -> {
            step = STEP_PICK;
            save();
            synchronized (BuildService.state) {
                BuildService.state.error = null;
            }
            refresh();
        });
        addonButton = button("Add an add-on or mod…",
                v -> pick(REQUEST_PICK_ADDON));
        actions.addView(buildButton);
        actions.addView(retryButton);
        actions.addView(playButton);
        actions.addView(addonButton);
        actions.addView(startOverButton);
        layout.addView(actions);
        LinearLayout reportActions = new LinearLayout(this);
        reportActions.setOrientation(LinearLayout.HORIZONTAL);
        // The diagnostic report buttons stay visible in every step.
        reportActions.addView(button(
                "View diagnostic report", v -> ImportDiagnostics.show(this)));
        reportActions.addView(button(
                "Share diagnostic report", v -> ImportDiagnostics.share(this)));
        layout.addView(reportActions);

        stepView = text("", 18, true);
        stepView.setPadding(0, dp(12), 0, dp(4));
        layout.addView(stepView);
        // Starts indeterminate and hidden; refresh() shows it and switches it to determinate when
        // the service reports a total.
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = dp(4);
        progressParams.bottomMargin = dp(4);
        layout.addView(progressBar, progressParams);
        hintView = text("", 14, false);
        hintView.setTextColor(0xFFC8C8C8);
        hintView.setPadding(0, dp(2), 0, dp(6));
        hintView.setVisibility(View.GONE);
        layout.addView(hintView);
        errorView = text("", 15, false);
        errorView.setTextColor(0xFFFF6B6B);
        layout.addView(errorView);
        logView = new TextView(this);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        logView.setTextColor(0xFFB0B0B0);
        // Separate fixed-height scroller (220 dp) so a long log doesn't stretch the page.
        logScroll = new ScrollView(this);
        logScroll.setFocusable(false);
        logScroll.addView(logView);
        layout.addView(logScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));

        ScrollView scroll = new ScrollView(this);
        scroll.setFocusable(false);
        scroll.addView(layout);
        setContentView(scroll);

        // If the service is already running when this screen is created, its generation is adopted
        // so the poll can notice when that run ends.
        synchronized (BuildService.state) {
            if (BuildService.state.running) {
                serviceGeneration = BuildService.state.generation;
            }
            // After a process restart the in-memory log is empty, so it is refilled from the log
            // file; while the service runs the lines are already there.
            if (step != STEP_PICK && BuildService.state.lines.isEmpty()) {
                loadLogTail(BuildService.state.lines);
            }
        }
        // These steps report through onActivityResult. A newly created screen isn't waiting for
        // one, so the step is marked interrupted and Try again reruns it.
        if (step == STEP_INSTALL_FIRMWARE || step == STEP_INSTALL_GAME
                || step == STEP_DUMP || step == STEP_INSTALL_ADDON) {
            synchronized (BuildService.state) {
                // An error already recorded is kept, so a real failure message isn't replaced by
                // the interruption notice.
                if (BuildService.state.error == null) {
                    BuildService.state.error = STEP_NAMES[step]
                            + " was interrupted: Try again goes on from there.";
                }
            }
        }
        refresh();
        // Opened to add an add-on to the built game: go straight to picking it.
        boolean addonMode = step == STEP_PICK && !needsSetup(this);
        // Only on a fresh start, not on recreation, so rotating the screen doesn't reopen the
        // picker.
        if (addonMode && savedInstanceState == null
                && getIntent().getBooleanExtra(EXTRA_ADD_ADDON, false)) {
            pick(REQUEST_PICK_ADDON);
        }
        // The permission is asked only on a fresh start of a first setup, and only where the
        // system needs it (API 33 and later).
        if (!addonMode && step == STEP_PICK && savedInstanceState == null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Android 13 and later need this to show the build's notifications.
            requestPermissions(
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        // Posted so focus is set after layout. It goes to the likely next action: the add-on
        // button, the add-files button when no files are picked, otherwise Build.
        scroll.post(() -> (addonMode ? addonButton
                : parts.length() == 0 ? addButton : buildButton).requestFocus());
    }

    @Override protected void onResume() {
        super.onResume();
        // Posting the poll at once gives an immediate refresh on return to this screen.
        visible = true;
        main.post(poll);
    }

    @Override protected void onPause() {
        super.onPause();
        visible = false;
        main.removeCallbacks(poll);
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.0, dp(24) gives 48.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private Button button(String label, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(onClick);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(8));
        button.setLayoutParams(params);
        return button;
    }

    private TextView stepView;
    private TextView errorView;
    private Button startOverButton;
    private Button addonButton;
    private TextView logView;
    /** Whether the game can be built again from what is installed, without a dump. */
    private boolean rebuild;
    private void refresh() {
        boolean running;
        String error;
        String stepLine;
        int done;
        int total;
        long started;
        List<String> lines;
        // Every shared field is copied under the lock so the service thread can't change them
        // mid-read; the views are then set from the copies.
        synchronized (BuildService.state) {
            running = BuildService.state.running;
            error = BuildService.state.error;
            stepLine = BuildService.state.step;
            done = BuildService.state.progressDone;
            total = BuildService.state.progressTotal;
            started = BuildService.state.startedAtMs;
            // The lines list is copied because the service keeps appending to the original.
            lines = new ArrayList<>(BuildService.state.lines);
        }
        // Any saved step other than STEP_PICK means setup is in progress, whether or not anything
        // is actually running.
        boolean busy = step != STEP_PICK;

        StringBuilder list = new StringBuilder();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            // Numbers the files from 1 in the order they were picked, which is also the order
            // run() installs them.
            list.append(i + 1).append(". ").append(part.optString("name"));
            if (!part.optString("license_name").isEmpty()) {
                list.append("  (licence: ").append(part.optString("license_name"))
                        .append(")");
            }
            list.append('\n');
        }
        // During an add-on install only the add-on is listed. Otherwise the parts are shown,
        // prefixed with "From:" while busy.
        partsView.setText(step == STEP_INSTALL_ADDON && addon != null
                ? "From:\n" + addon.optString("name")
                        + (addon.optString("license_name").isEmpty() ? ""
                        : "  (licence: " + addon.optString("license_name")
                        + ")")
                : (parts.length() == 0 ? "No files chosen yet."
                : (busy ? "From:\n" : "") + list.toString().trim()));

        // A licence attaches only to the last picked file, and only when that file is a .pkg,
        // matching how onActivityResult stores it.
        boolean hasPkg = parts.length() > 0
                && parts.optJSONObject(parts.length() - 1)
                        .optString("name").toLowerCase().endsWith(".pkg");
        // A running firmware import also locks the form, since importing is set until its report
        // is posted.
        boolean idle = !busy && importing == null;
        addButton.setEnabled(idle);
        licenseButton.setEnabled(idle && hasPkg);
        clearButton.setEnabled(idle && parts.length() > 0);
        firmwareButton.setEnabled(idle);
        // Build works with picked files, or with none when a rebuild from the installed game is
        // possible.
        buildButton.setEnabled(idle && (parts.length() > 0 || rebuild));
        firmwareView.setText(firmwareStatus());
        // Installed means idle and fully built; then the form hides and the add-on and Play
        // buttons take over.
        boolean installed = !busy && !needsSetup(this);
        for (View view : formViews) {
            view.setVisibility(busy || installed ? View.GONE : View.VISIBLE);
        }
        // The file list shows during an add-on install, or before the game is built when idle or
        // when setup has files to list.
        partsView.setVisibility(step == STEP_INSTALL_ADDON
                || (!installed && (!busy || parts.length() != 0))
                ? View.VISIBLE : View.GONE);
        buildButton.setVisibility(busy ? View.GONE : View.VISIBLE);
        addonButton.setVisibility(installed ? View.VISIBLE : View.GONE);
        // A failure is shown only when setup is busy, nothing runs, no front-end result is awaited
        // and an error is recorded.
        boolean failed = busy && !running && !waitingForStep && error != null;
        retryButton.setVisibility(failed ? View.VISIBLE : View.GONE);
        // Start over is offered whenever setup is stuck, with or without an error.
        startOverButton.setVisibility(busy && !running && !waitingForStep
                ? View.VISIBLE : View.GONE);
        playButton.setVisibility(View.GONE);

        if (!busy) {
            // While idle the status line is empty if setup is still needed; otherwise it shows the
            // last notice or that the game is built.
            stepView.setText(needsSetup(this) ? ""
                    : (notice != null ? notice : "The game is built."));
        } else if (running && step == STEP_BUILD) {
            // During the build the service's own step line is shown, plus elapsed time once a
            // start time is known.
            stepView.setText(stepLine
                    + (started > 0
                    ? "  (" + formatElapsed(SystemClock.elapsedRealtime() - started) + ")"
                    : ""));
        } else {
            stepView.setText(STEP_NAMES[step] + (failed ? ": stopped" : "…"));
        }
        // The bar shows while a service or front-end step is under way and hides on failure.
        boolean showProgress = busy && (running || waitingForStep) && !failed;
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        if (showProgress) {
            if (running && total > 0) {
                progressBar.setIndeterminate(false);
                progressBar.setMax(total);
                // Clamped so an overshoot such as 105 of 100 shows a full bar rather than an
                // invalid value.
                progressBar.setProgress(Math.min(done, total));
            } else {
                progressBar.setIndeterminate(true);
            }
        }
        hintView.setVisibility(busy && !failed ? View.VISIBLE : View.GONE);
        if (busy && !failed) {
            hintView.setText(step == STEP_BUILD
                    ? "Building the native code takes about " + buildMinutes()
                    + " minutes on a fast device (recompiling eboot alone "
                    + "takes a few minutes). Keep the device charging; you can "
                    + "leave this screen and a notification will tell you "
                    + "when it finishes."
                    : (step == STEP_DUMP
                    ? "The game opens briefly without sound to scan its code, "
                    + "then setup continues automatically to build the native "
                    + "code."
                    : "Setup is running. Please wait…"));
        }

        // Play appears only when idle and fully built; the line above hides it otherwise.
        if (!busy && !needsSetup(this)) {
            playButton.setVisibility(View.VISIBLE);
        }
        errorView.setText(!busy || error == null ? "" : error);

        StringBuilder tail = new StringBuilder();
        for (int i = Math.max(0, lines.size() - 60); i < lines.size(); i++) {
            tail.append(lines.get(i)).append('\n');
        }
        logView.setText(tail.toString());
        // Posted so the scroll happens after the new text is laid out, keeping the newest line
        // visible.
        logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
    }

    private void save() {
        // Writes step, parts and addon together, so the saved state matches this screen's fields.
        SharedPreferences.Editor edits = getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit().putInt(KEY_STEP, step).putString(KEY_PARTS, parts.toString());
        if (addon != null) {
            edits.putString(KEY_ADDON, addon.toString());
        } else {
            edits.remove(KEY_ADDON);
        }
        edits.apply();
    }

    private void startAddon() {
        // Starts the add-on run with an empty log file and in-memory log, and clears any leftover
        // licence prompt in notice.
        BuildService.logFile(this).delete();
        synchronized (BuildService.state) {
            BuildService.state.lines.clear();
            BuildService.state.error = null;
        }
        notice = null;
        step = STEP_INSTALL_ADDON;
        save();
        run();
    }

    private File firmwareDir() {
        // Inside work(), the same folder that the firmware service step receives and that the
        // firmware install step reads from.
        return new File(work(), "firmware");
    }

    /** What's on hand and what the builder will have to download. */
    private String firmwareStatus() {
        // During an import only the file being checked is reported.
        if (importing != null) {
            return "Checking " + importing + "…";
        }
        List<String> have = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String[] file : FIRMWARE_FILES) {
            File candidate = new File(firmwareDir(), file[0]);
            // Only the size is checked here; the SHA-256 was checked when the file was imported.
            boolean ok = candidate.isFile()
                    && candidate.length() == Long.parseLong(file[1]);
            (ok ? have : missing).add(file[0]);
        }
        // With neither file present everything will be downloaded; with both present nothing will;
        // with one, only the missing one.
        String result = have.isEmpty()
                ? "The firmware will be downloaded from Sony."
                : (missing.isEmpty()
                ? "Firmware: " + String.join(" and ", have) + " are here, "
                        + "nothing to download."
                : "Firmware: " + String.join(", ", have) + " is here; "
                        + String.join(", ", missing) + " will be downloaded "
                        + "from Sony.");
        // The last import's report, if any, is placed above the status.
        return firmwareReport.isEmpty() ? result
                : firmwareReport + "\n" + result;
    }

    private void pickFirmware() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        // Several firmware files may be picked at once; onActivityResult collects them from the
        // clip data.
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(pick, REQUEST_PICK_FIRMWARE);
    }

    private long documentSize(Uri uri) {
        try (android.database.Cursor cursor = getContentResolver().query(
                uri, new String[] {android.provider.OpenableColumns.SIZE},
                null, null, null)) {
            // Returns -1 when the provider reports no size or the query fails; importFirmware
            // treats that as unknown.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "size", e);
        }
        return -1;
    }

    /** Copies each picked file in under the firmware file name its size and SHA-256 match. */
    private void importFirmware(final List<Uri> uris) {
        final File dir = firmwareDir();
        // Runs off the main thread because reading and hashing the firmware would block the UI for
        // a long time.
        new Thread(() -> {
            List<String> report = new ArrayList<>();
            for (Uri uri : uris) {
                String name = displayName(uri);
                long advertised = documentSize(uri);
                // An unknown size (-1) always gets read. A known size must equal one of the
                // table's sizes, otherwise the file is refused without being read.
                boolean sizeMayMatch = advertised < 0;
                for (String[] file : FIRMWARE_FILES) {
                    sizeMayMatch |= advertised == Long.parseLong(file[1]);
                }
                if (!sizeMayMatch) {
                    report.add(name + " isn't " + FIRMWARE_PUP + " or "
                            + FIRMWARE_SPKG + " of firmware 3.74 (its size).");
                    continue;
                }
                // Volatile because it is written here and read by refresh() on the main thread.
                importing = name;
                main.post(this::refresh);
                // Data is copied to a temporary name and renamed only after the size and hash
                // match, so a partial or wrong copy never sits under a firmware name that
                // firmwareStatus would accept by size.
                File part = new File(dir, "picked.part");
                try {
                    // The firmware folder is created on demand; a failure to create it goes to the
                    // report like any other read error.
                    boolean ready = dir.isDirectory() || dir.mkdirs();
                    if (!ready) {
                        throw new IOException("can't create " + dir);
                    }
                    long bytes = 0;
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = getContentResolver()
                            .openInputStream(uri);
                         OutputStream output = new FileOutputStream(part)) {
                        if (input == null) {
                            throw new IOException("no data");
                        }
                        // Hashes and copies in one pass with a 1 MiB buffer, counting the bytes
                        // for the size check.
                        byte[] scratch = new byte[1 << 20];
                        int count;
                        while ((count = input.read(scratch)) > 0) {
                            digest.update(scratch, 0, count);
                            output.write(scratch, 0, count);
                            bytes += count;
                        }
                    }
                    // Lowercase two-digit hex, the same form as the table's SHA-256 values, so
                    // plain string equality works.
                    StringBuilder hex = new StringBuilder();
                    for (byte value : digest.digest()) {
                        hex.append(String.format("%02x", value));
                    }
                    String known = null;
                    for (String[] file : FIRMWARE_FILES) {
                        // The file is accepted under the name whose size and hash both match it.
                        if (bytes == Long.parseLong(file[1])
                                && hex.toString().equals(file[2])) {
                            known = file[0];
                        }
                    }
                    if (known == null) {
                        part.delete();
                        report.add(name + " isn't " + FIRMWARE_PUP + " or "
                                + FIRMWARE_SPKG
                                + " of firmware 3.74 (its SHA-256).");
                        continue;
                    }
                    File destination = new File(dir, known);
                    // Any earlier copy is removed first so the rename isn't blocked by an existing
                    // file.
                    destination.delete();
                    if (!part.renameTo(destination)) {
                        throw new IOException("can't rename it to " + destination);
                    }
                    report.add(name + ": " + known + ", checked.");
                } catch (Exception e) {
                    // On any failure the temporary copy is removed and the message goes to the
                    // report; the loop then moves on to the next file.
                    part.delete();
                    report.add(name + " couldn't be read: " + e.getMessage());
                    Log.w(TAG, "firmware " + name, e);
                }
            }
            // Back on the main thread: clears the import marker, stores the combined report,
            // redraws and focuses Build.
            main.post(() -> {
                importing = null;
                firmwareReport = String.join("\n", report);
                refresh();
                buildButton.requestFocus();
            });
        }).start();
    }

    /** The name of the firmware file being imported, null when idle. */
    private volatile String importing;
    /** The last import's outcome (what was accepted, what was refused and why). */
    private String firmwareReport = "";
    /** Shown in place of the step's name while no setup is running. */
    private String notice;

    private void pick(int request) {
        // A single document picker; the request code tells onActivityResult what the file is for.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        startActivityForResult(pick, request);
    }

    private String displayName(Uri uri) {
        try (android.database.Cursor cursor = getContentResolver().query(
                uri, new String[] {android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // Falls back to the URI's last path segment when the provider has no display name or
            // the query fails.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "name", e);
        }
        return uri.getLastPathSegment();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_STEP) {
            waitingForStep = false;
            // A missing result Intent counts as exit code -1, so it is treated as a failure.
            int code = data != null
                    ? data.getIntExtra(FrontendStepActivity.EXTRA_EXIT_CODE, -1) : -1;
            BuildService.append(this, STEP_NAMES[step] + ": exit " + code);
            // A successful add-on install returns to idle with a notice, leaving the built game as
            // it is.
            if (result == RESULT_OK && code == 0 && step == STEP_INSTALL_ADDON) {
                notice = "Installed: " + (addon != null ? addon.optString("name")
                        : "the add-on") + ". The game is built.";
                addon = null;
                step = STEP_PICK;
                save();
                refresh();
                playButton.requestFocus();
            } else if (result == RESULT_OK && code == 0) {
                // Any other successful front-end step moves to the next one and starts it, for
                // example install game (3) to check (4), run by the service.
                step++;
                save();
                run();
            } else {
                // Try again goes on from the step that failed.
                String detail = stepError();
                if (!detail.isEmpty()) {
                    BuildService.append(this, detail);
                }
                synchronized (BuildService.state) {
                    String log = "the game's log: "
                            + game().optString("id") + "/vita3k.log in "
                            + "the app's folder";
                    BuildService.state.error = detail.isEmpty()
                                ? STEP_NAMES[step] + " failed (" + log + ")."
                                : STEP_NAMES[step] + " failed:\n" + detail
                                        + "\n(More in " + log + ".)";
                }
                refresh();
            }
            return;
        }
        if (request == REQUEST_PICK_FIRMWARE) {
            List<Uri> picked = new ArrayList<>();
            if (result == RESULT_OK && data != null) {
                // Multiple picks come back as clip data and a single pick as the data URI.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        picked.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    picked.add(data.getData());
                }
            }
            if (!picked.isEmpty()) {
                importFirmware(picked);
            }
            return;
        }
        // A pick counts only when the result is OK and carries a URI.
        boolean accepted = result == RESULT_OK && data != null
                && data.getData() != null;
        // Cancelling the add-on's licence picker still installs the add-on, without a licence.
        if (request == REQUEST_PICK_ADDON_LICENSE && !accepted && addon != null) {
            startAddon();
            return;
        }
        if (!accepted) {
            return;
        }
        Uri uri = data.getData();
        try {
            // Keeps read access across restarts, because the URIs are saved and read later by the
            // install steps; without it the install may fail to open them.
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            Log.w(TAG, "no persistable permission for " + uri, e);
        }
        try {
            if (request == REQUEST_PICK_ADDON) {
                addon = new JSONObject()
                        .put("uri", uri.toString())
                        .put("name", displayName(uri));
                // A .pkg add-on needs a licence, so its picker follows; any other add-on installs
                // at once.
                if (addon.optString("name").toLowerCase(Locale.ROOT)
                        .endsWith(".pkg")) {
                    notice = "Now pick the licence of "
                            + addon.optString("name")
                            + " (work.bin or .rif).";
                    refresh();
                    pick(REQUEST_PICK_ADDON_LICENSE);
                    return;
                }
                startAddon();
                return;
            }
            if (request == REQUEST_PICK_ADDON_LICENSE && addon != null) {
                addon.put("license", uri.toString())
                        .put("license_name", displayName(uri));
                startAddon();
                return;
            }
            // Each picked file is appended; run() passes them to the install step in this order.
            if (request == REQUEST_PICK_PART) {
                parts.put(new JSONObject()
                        .put("uri", uri.toString())
                        .put("name", displayName(uri)));
            } else if (request == REQUEST_PICK_LICENSE && parts.length() > 0) {
                // The licence goes on the most recently picked file; with no files the pick is
                // ignored.
                JSONObject last = parts.getJSONObject(parts.length() - 1);
                last.put("license", uri.toString())
                        .put("license_name", displayName(uri));
            }
        } catch (Exception e) {
            // JSON failures are only logged, and whatever was built so far is still saved.
            Log.e(TAG, "parts", e);
        }
        save();
        refresh();
        buildButton.requestFocus();
    }

    private void startSetup() {
        // A new setup starts with an empty log file, an empty in-memory log and no error.
        BuildService.logFile(this).delete();
        synchronized (BuildService.state) {
            BuildService.state.lines.clear();
            BuildService.state.error = null;
        }
        // With no files picked, a rebuild goes straight to building.
        step = parts.length() == 0 && rebuild ? STEP_BUILD : STEP_FIRMWARE;
        save();
        run();
    }

    private File work() {
        // Scratch folder in internal storage for the firmware and the build's work files.
        return new File(getFilesDir(), "setup-work");
    }

    private void run() {
        synchronized (BuildService.state) {
            // Cleared before every attempt so an earlier failure doesn't show during the new run.
            BuildService.state.error = null;
        }
        File game = gameDir(this);
        switch (step) {
            case STEP_FIRMWARE:
                service(new String[] {"firmware", work().getPath()});
                break;
            case STEP_INSTALL_FIRMWARE: {
                File firmware = new File(work(), "firmware");
                // Installs both firmware files from the folder the firmware step and the import
                // fill, the update file first.
                frontend(new String[] {
                        "--install-firmware", new File(firmware, FIRMWARE_PUP).getPath(),
                        "--install-firmware", new File(firmware, FIRMWARE_SPKG).getPath()
                });
                break;
            }
            case STEP_INSTALL_GAME: {
                List<String> cmdline = new ArrayList<>();
                // One --install-content per picked file in picked order, each followed by
                // --license when it has one.
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject part = parts.optJSONObject(i);
                    cmdline.add("--install-content");
                    cmdline.add(part.optString("uri"));
                    if (!part.optString("license").isEmpty()) {
                        cmdline.add("--license");
                        cmdline.add(part.optString("license"));
                    }
                }
                frontend(cmdline.toArray(new String[0]));
                break;
            }
            case STEP_CHECK:
                service(new String[] {"check", game.getPath()});
                break;
            case STEP_DUMP:
                // The dump goes through SetupActivity.offerDriver, which is handed the front-end
                // call that runs it.
                SetupActivity.offerDriver(this, () -> frontend(new String[] {
                        "--dump-elfs", String.valueOf(dumpSeconds())
                }));
                break;
            case STEP_BUILD:
                // The build receives the game folder, the work folder, the toolchain path and the
                // current stamp.
                service(new String[] {"build", game.getPath(), work().getPath(),
                        BuildTools.toolchain(this).getPath(),
                        "--stamp", stamp(this)});
                break;
            case STEP_INSTALL_ADDON: {
                // An add-on step with no add-on saved has nothing to install, so setup returns to
                // idle.
                if (addon == null) {
                    step = STEP_PICK;
                    save();
                    break;
                }
                List<String> cmdline = new ArrayList<>();
                cmdline.add("--install-content");
                cmdline.add(addon.optString("uri"));
                if (!addon.optString("license").isEmpty()) {
                    cmdline.add("--license");
                    cmdline.add(addon.optString("license"));
                }
                frontend(cmdline.toArray(new String[0]));
                break;
            }
            default:
                // An unknown saved step resets to idle instead of staying stuck.
                step = STEP_PICK;
                save();
                break;
        }
        refresh();
    }

    private JSONObject game;

    /** game.json from the build tools, read once; empty if it can't be read. */
    private JSONObject game() {
        // Cached after the first call. An empty object on failure makes every opt* lookup fall
        // back to its default.
        if (game != null) {
            return game;
        }
        game = new JSONObject();
        try (InputStream in = getAssets().open("buildtools.zip");
             ZipInputStream zip = new ZipInputStream(in)) {
            // Scans the bundled zip for game.json; reading the zip stream yields only that entry's
            // bytes.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("game.json")) {
                    game = new JSONObject(new String(readAll(zip),
                            StandardCharsets.UTF_8));
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "game.json", e);
        }
        return game;
    }

    /** How long the build is expected to take, as announced to the user. */
    private int buildMinutes() {
        // Defaults to 15 minutes when game.json doesn't say.
        return game().optInt("android_build_minutes", 15);
    }

    private String gameName() {
        String name = game().optString("name");
        // Falls back to the app's label when game.json has no name.
        return name.isEmpty()
                ? getString(getApplicationInfo().labelRes) : name;
    }

    /** Whether the dump is still accounted for: eboot plus its elf dumps. */
    private boolean canRebuild() {
        File dir = gameDir(this);
        List<String> titles = new ArrayList<>();
        titles.add(game().optString("title_id"));
        JSONArray others = game().optJSONArray("other_title_ids");
        for (int i = 0; others != null && i < others.length(); i++) {
            titles.add(others.optString(i));
        }
        for (String title : titles) {
            // Checks the main title and then each other title; empty ids and titles without an
            // installed eboot.bin are skipped.
            if (title.isEmpty()
                    || !new File(dir, "fs/ux0/app/" + title + "/eboot.bin")
                            .isFile()) {
                continue;
            }
            // A title counts once its <id>/elfdumps/<title> folder holds at least one file ending
            // in _eboot.elf.
            String[] dumps = new File(dir, game().optString("id")
                    + "/elfdumps/" + title).list((where, name) ->
                    name.endsWith("_eboot.elf"));
            if (dumps != null && dumps.length > 0) {
                return true;
            }
        }
        return false;
    }

    /** The dump step's seconds (game.json's dump_seconds), 45 by default. */
    private int dumpSeconds() {
        // Any failure to read the file or find dump_seconds gives 45.
        try (InputStream in = new FileInputStream(
                new File(BuildTools.root(this), "game.json"))) {
            return new JSONObject(new String(readAll(in),
                    StandardCharsets.UTF_8)).optInt("dump_seconds", 45);
        } catch (Exception e) {
            return 45;
        }
    }

    private void service(String[] argv) {
        synchronized (BuildService.state) {
            // Expects the service to raise its generation for this run; onServiceProgress treats
            // the run as finished once the generation reaches this value and nothing is running.
            serviceGeneration = BuildService.state.generation + 1;
        }
        startForegroundService(new Intent(this, BuildService.class)
                .putExtra("args", argv)
                .putExtra("title", STEP_NAMES[step]).putExtra("step", step));
    }

    /** Runs a step in FrontendStepActivity; its result comes back in onActivityResult. */
    private void frontend(String[] argv) {
        // Removes an earlier step's error file so a stale message can't be reported for this run.
        File error = stepErrorFile();
        if (error.exists() && !error.delete()) {
            Log.w(TAG, "can't clear " + error);
        }
        BuildService.append(this, "$ front end " + String.join(" ", argv));
        // Set until onActivityResult, so the poll neither restarts the step nor reports it as
        // failed.
        waitingForStep = true;
        startActivityForResult(new Intent(this, FrontendStepActivity.class)
                .putExtra("args", argv)
                .putExtra("step_label", STEP_NAMES[step]), REQUEST_STEP);
    }

    /** Whether the current front-end step is waiting for its report. */
    private boolean waitingForStep;

    /** The build's generation when this screen started watching it; -1 until seen running. */
    private long serviceGeneration = -1;

    private void onServiceProgress() {
        boolean running;
        int code;
        boolean finished;
        synchronized (BuildService.state) {
            running = BuildService.state.running;
            // Adopts a run that was already going when this screen first saw it.
            if (serviceGeneration < 0 && running) {
                serviceGeneration = BuildService.state.generation;
            }
            // The watched run is over once the service's generation reaches it and nothing runs.
            finished = serviceGeneration >= 0
                    && BuildService.state.generation >= serviceGeneration
                    && !running;
            code = BuildService.state.exitCode;
        }
        // The saved step can be moved by advanceStepFromService while this screen isn't looking.
        int shared = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getInt(KEY_STEP, STEP_PICK);
        // Checked before finished: when the saved step has already moved past this one, following
        // it here keeps the step from being advanced twice, for example from check (4) straight to
        // dump (5).
        if (!running && shared != step) {
            // The saved step changed elsewhere: follow it.
            step = shared;
            if (step == STEP_PICK) {
                // Returning to idle clears the parts, as advanceStepFromService does in the saved
                // preferences.
                parts = new JSONArray();
            }
            serviceGeneration = -1;
            if (step != STEP_PICK && !waitingForStep) {
                run();
            }
            refresh();
            return;
        }
        if (finished) {
            serviceGeneration = -1;
            // On success, build wraps to idle and every other step moves on by one and starts.
            if (code == 0) {
                step = step == STEP_BUILD ? STEP_PICK : step + 1;
                if (step == STEP_PICK) {
                    parts = new JSONArray();
                }
                save();
                if (step != STEP_PICK) {
                    run();
                }
            }
            // On a failure the service's error is the report; Try again retries.
        } else if (serviceGeneration < 0 && step != STEP_PICK
                && !waitingForStep && !running
                && BuildService.state.error == null) {
            // A service step that isn't running: start it again.
            if (step == STEP_FIRMWARE || step == STEP_CHECK || step == STEP_BUILD) {
                run();
            }
        }
        refresh();
    }

    private static String formatElapsed(long millis) {
        // For example, 125000 ms gives "2m 5s" and 42000 ms gives "42s"; negative input shows as
        // 0s.
        long seconds = Math.max(0, millis / 1000);
        long minutes = seconds / 60;
        long rest = seconds % 60;
        return (minutes > 0 ? minutes + "m " : "") + rest + "s";
    }

    private void loadLogTail(List<String> lines) {
        File log = BuildService.logFile(this);
        if (!log.isFile()) {
            return;
        }
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.FileReader(log))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
                // Keeps only the newest 400 lines by dropping the oldest once the limit is passed.
                if (lines.size() > 400) {
                    lines.remove(0);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "setup.log", e);
        }
    }

    private void play() {
        // Hands over to SetupActivity and closes this screen, so Back doesn't return to setup.
        startActivity(new Intent(this, SetupActivity.class));
        finish();
    }

    /** A failed front-end step's message from step-error.txt in the game's folder; "" if none. */
    private String stepError() {
        File file = stepErrorFile();
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            // Trimmed so trailing newlines don't add empty lines to the shown error.
            return new String(readAll(in), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            Log.w(TAG, "can't read " + file, e);
            return "";
        }
    }

    private File stepErrorFile() {
        // The error file sits at <game folder>/<id from game.json>/step-error.txt.
        return new File(new File(gameDir(this), game().optString("id")),
                "step-error.txt");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] block = new byte[8192];
        int count;
        // Reads until read returns no bytes and holds the whole stream in memory.
        while ((count = in.read(block)) > 0) {
            out.write(block, 0, count);
        }
        return out.toByteArray();
    }
}
