package io.github.caldaro.frontend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Foreground service that runs the setup script and publishes its
// progress in state, so a setup keeps running when the user leaves the
// app or turns the screen off.
public class BuildService extends Service {
    /**
     * Shared between the worker thread and whoever watches the run. Its fields are read and
     * written under its own lock.
     */
    static final class State {
        final List<String> lines = new ArrayList<>();
        String step = "";
        String error = null;
        boolean running = false;
        int exitCode = 0;
        // Progress of the current step; zero when it reports none.
        int progressDone = 0;
        int progressTotal = 0;
        // When the current run began.
        long startedAtMs = 0;
        // Incremented each time a run starts.
        long generation = 0;
    }
    /**
     * One state for the whole process, kept from one service instance to the next.
     */
    static final State state = new State();

    static final String EXTRA_ARGS = "args";
    static final String EXTRA_TITLE = "title";
    // Index of the step the arguments belong to; a successful run
    // advances past it.
    static final String EXTRA_STEP = "step";

    private static final String TAG = "BuildService";
    private static final String CHANNEL = "setup";
    private static final int NOTIFICATION_RUNNING = 1;
    private static final int NOTIFICATION_DONE = 2;

    private PowerManager.WakeLock wake_lock;
    private Thread worker;
    // Title of the current step, which progress reports are appended to.
    private String step_base = "";

    // This is where a run's output goes even while nobody is looking.
    static java.io.File logFile(Context context)
    {
        java.io.File dir = context.getExternalFilesDir(null);
        return new java.io.File(dir != null ? dir : context.getFilesDir(),
                                "setup.log");
    }

    // How many lines the in-memory list keeps.
    private static final int MAX_LINES = 400;

    // Records a line both in the in-memory list and in setup.log; a
    // failure to write that file is only logged.
    static void append(Context context, String line) {
        synchronized (state) {
            state.lines.add(line);
            // Drops the oldest lines first; setup.log keeps everything.
            if (state.lines.size() > MAX_LINES)
                state.lines.subList(0, state.lines.size() - MAX_LINES).clear();
        }
        // Opens the file in append mode for each line, so earlier output is kept.
        try (java.io.FileWriter out = new java.io.FileWriter(logFile(context), true))
        {
            out.write(line + "\n");
        } catch (java.io.IOException e) {
            Log.w(TAG, "setup.log", e);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id)
    {
        // A null intent is treated as having no arguments.
        String[] args = intent != null ? intent.getStringArrayExtra(EXTRA_ARGS) : null;
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        int step = intent != null ? intent.getIntExtra(EXTRA_STEP, -1) : -1;

        final long run_generation;
        synchronized (state) {
            // A start that arrives while a run is going is dropped, not queued: its arguments and
            // step are ignored. stopSelf is skipped in that case, because onDestroy would release
            // the wake lock under the running worker.
            if (args == null || state.running) {
                // Nothing to start: no arguments, or a run is already
                // going.
                if (!state.running) stopSelf();
                return START_NOT_STICKY;
            }
            state.running = true;
            state.error = null;
            state.step = title != null ? title : "";
            state.progressDone = 0;
            state.progressTotal = 0;
            state.startedAtMs = SystemClock.elapsedRealtime();
            // Lets a watcher tell a new run from an earlier one whose other fields look the same.
            state.generation++;
            run_generation = state.generation;
        }
        step_base = title != null ? title : "";

        NotificationManager notifications =
            getSystemService(NotificationManager.class);
        // Creating the channel on every start is allowed; an existing channel keeps the importance
        // it was created with.
        notifications.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Game setup", NotificationManager.IMPORTANCE_LOW));
        // An earlier run's completion notice is nothing to this one.
        notifications.cancel(NOTIFICATION_DONE);
        Notification running = notification(title != null ? title : "Setting up",
                                            "", true);
        // From API 29 a foreground service declares its type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_RUNNING, running,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(NOTIFICATION_RUNNING, running);

        // Keeps the CPU awake while the screen is off, for at most
        // three hours.
        wake_lock = getSystemService(PowerManager.class).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":setup");
        // 3 × 60 × 60 × 1000 = 10,800,000 ms. A longer run carries on without the lock.
        wake_lock.acquire(3 * 60 * 60 * 1000L);

        // The worker lambda needs effectively final copies of these; a later run gets its own lock.
        final PowerManager.WakeLock lock = wake_lock;
        final int step_index = step;
        worker = new Thread(() -> {
            int exit = -1;
            try {
                // Unpacking happens on the worker because it can extract a whole archive.
                BuildTools.unpack(this, line -> append(this, line));
                List<String> command = new ArrayList<>();
                command.add(new java.io.File(BuildTools.kit(this),
                                             "tools/android-setup.py").getPath());
                command.addAll(Arrays.asList(args));
                append(this, "$ android-setup.py " + String.join(" ", args));
                exit = BuildTools.run(BuildTools.python(this, command), line -> {
                    append(this, line);
                    // Lines starting with "@ " are status reports from
                    // the setup script.
                    if (line.startsWith("@ step ")) {
                        synchronized (state) {
                            // Strips the seven characters of "@ step ".
                            state.step = line.substring(7);
                            state.progressDone = 0;
                            state.progressTotal = 0;
                            step_base = state.step;
                        }
                        notifications.notify(NOTIFICATION_RUNNING,
                                             notification(line.substring(7),
                                                          "", true));
                    } else if (line.startsWith("@ progress ")) {
                        // "@ progress 3 10 MB" gives done 3, total 10, unit "MB". The split limit
                        // of 3 keeps any spaces inside the unit. Lines with fewer than two fields,
                        // or with non-numeric ones, leave progress as it was.
                        String[] part = line.substring(11).trim().split("\\s+", 3);
                        if (part.length >= 2) {
                            try {
                                int done = Integer.parseInt(part[0]);
                                int total = Integer.parseInt(part[1]);
                                String unit = part.length >= 3 ? part[2] : "items";
                                synchronized (state) {
                                    state.progressDone = done;
                                    state.progressTotal = total;
                                    state.step = step_base + ": " + done
                                                 + " of " + total + " " + unit;
                                }
                                notifications.notify(NOTIFICATION_RUNNING,
                                    new Notification.Builder(this, CHANNEL)
                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                        .setContentTitle(step_base)
                                        .setProgress(total, done, false)
                                        .setOngoing(true).build());
                            } catch (NumberFormatException ignored) {}
                        }
                    } else if (line.trim().matches("\\d+/\\d+")) {
                        // Bare "done/total" lines count copied files.
                        String[] part = line.trim().split("/");
                        // For example, "12/340" reports 12 of 340 files.
                        int done = Integer.parseInt(part[0]);
                        int total = Integer.parseInt(part[1]);
                        synchronized (state) {
                            state.progressDone = done;
                            state.progressTotal = total;
                            state.step = step_base + ": " + done + " of " + total + " files";
                        }
                        notifications.notify(NOTIFICATION_RUNNING,
                            new Notification.Builder(this, CHANNEL)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setContentTitle(step_base)
                                .setProgress(total, done, false)
                                .setOngoing(true).build());
                    } else if (line.startsWith("@ error ")) {
                        synchronized (state) {
                            state.error = line.substring(8);
                        }
                    }
                });
            } catch (Exception error) {
                // Covers failures of both the unpack and the run itself. In that case exit stays
                // -1, and an error the script already reported with "@ error" is kept.
                Log.e(TAG, "setup command", error);
                append(this, "failed: " + error);
                synchronized (state) {
                    if (state.error == null)
                        state.error = error.getMessage() != null
                            ? error.getMessage() : error.toString();
                }
            }
            // The step is marked done before the run is reported as
            // finished.
            if (exit == 0 && step_index >= 0)
                BuildActivity.advanceStepFromService(this, step_index);
            synchronized (state) {
                state.exitCode = exit;
                // Ensures error is set whenever exitCode is nonzero, even if the script reported
                // nothing.
                if (exit != 0 && state.error == null)
                    state.error = "the setup stopped (exit " + exit + "): see setup.log";
                // Cleared last, so anyone watching can read the exit
                // without racing its own update.
                state.running = false;
            }
            worker = null;
            // Announce the result only when the activity is not visible.
            if (!BuildActivity.visible) {
                String text = exit == 0 ? "Done: open the game to go on"
                                        : "Stopped: open the game to see why";
                notifications.notify(NOTIFICATION_DONE,
                                     notification(getString(getApplicationInfo().labelRes),
                                                  text, false));
            }
            // The timeout may already have released the lock, and releasing a lock that is not
            // held throws.
            if (lock.isHeld()) lock.release();
            synchronized (state) {
                // A run started since then owns the running notice and the service.
                if (state.generation == run_generation) {
                    // Removes the running notice only; the result notice uses another id, so it
                    // stays.
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }
            }
        }, "setup");
        worker.start();
        return START_NOT_STICKY;
    }

    private Notification notification(String title, String text, boolean running) {
        Intent open = new Intent(this, BuildActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every notification shares this one PendingIntent (request code 0). It reuses the
        // activity if that is already on top.
        PendingIntent tap = PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(running)
            .setAutoCancel(!running)
            .setContentIntent(tap)
            .build();
    }

    @Override public void onDestroy() {
        // The service can be destroyed before the worker finishes, so the lock is released here as
        // well.
        if (wake_lock != null && wake_lock.isHeld()) wake_lock.release();
        super.onDestroy();
    }
}
