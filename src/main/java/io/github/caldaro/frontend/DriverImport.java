/*
 * Opens a picker activity to start a driver import, then installs the chosen package on one shared
 * daemon worker thread. importUri reads the display name, streams the URI content into
 * DriverPackage.install under a drivers folder, records the outcome with ImportDiagnostics.note
 * and passes the ID or an error message to the callback. Imports run one at a time, and the
 * callback runs on the worker thread.
 */
package io.github.caldaro.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Imports driver packages from a content URI on a background worker. */
public final class DriverImport {
    private static final String TAG = "DriverImport";
    static final int REQUEST = 4761;
    /**
     * Being a daemon, the thread does not keep the process alive; one thread serializes installs
     * into the same drivers directory.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "driver-import");
        thread.setDaemon(true);
        return thread;
    });

    private DriverImport() {}

    public static void pick(Activity activity) {
        // A null, finishing or destroyed activity is ignored silently.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.startActivity(new Intent(activity, DriverPickerActivity.class));
    }

    static void importUri(Context context, Uri uri, Callback callback) {
        // The application context is kept so the queued task holds no reference to the caller's
        // activity.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            try {
                String requestedName = queryDisplayName(app, uri);
                File drivers = new File(ImportDiagnostics.base(app), "drivers");
                String id;
                try (InputStream input = app.getContentResolver().openInputStream(uri)) {
                    id = DriverPackage.install(input, requestedName, app.getCacheDir(), drivers);
                }
                ImportDiagnostics.note(app, "Driver imported: " + id + " (applies after restart).");
                callback.onComplete(id, null);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Driver import failed", e);
                // Falls back to toString when the message is null or empty, so a bare IOException
                // is reported as "java.io.IOException".
                String message = e.getMessage() == null || e.getMessage().isEmpty()
                        ? e.toString() : e.getMessage();
                ImportDiagnostics.note(app, "Driver import failed: " + message);
                callback.onComplete(null, message);
            }
        });
    }

    private static String queryDisplayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not query display name for driver URI", e);
        }
        // A null cursor, no row, a null or empty name, or a query failure all yield "driver".
        return "driver";
    }

    /**
     * On success the ID is passed with a null error; on failure the ID is null and the message is
     * set.
     */
    interface Callback {
        void onComplete(String driverId, String error);
    }
}
