package io.github.caldaro.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * The diagnostic report: the lines noted by the imports and the front-end steps, and the tails of
 * the setup log and the game's log, shown in a dialog or shared as a file that
 * {@link DiagnosticProvider} serves.
 */
final class ImportDiagnostics {
    private static final String TAG = "ImportDiagnostics";
    /** The notes file, in the app's files folder. */
    private static final String NOTES = "diagnostic-notes.txt";
    /** How much of each file the report keeps: its last 16 KiB. */
    private static final int TAIL_BYTES = 16 * 1024;

    private ImportDiagnostics() {}

    /** The app's external files folder, or its internal one without external storage. */
    static File base(Context context) {
        // The same folder as SetupActivity's driversDir and BuildActivity's gameDir, so a driver
        // imported here is the one the driver offer sees.
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }

    /** Keeps the line, with its time, in the notes file for the report. */
    static synchronized void note(Context context, String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Appended, so notes from the step's process and the app's process both stay.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(
                new File(context.getFilesDir(), NOTES), true), StandardCharsets.UTF_8)) {
            out.write(time + " " + text + "\n");
        } catch (IOException e) {
            Log.w(TAG, "can't note: " + text, e);
        }
    }

    /** The folder that shared reports are written to and DiagnosticProvider reads from. */
    static File reportDirectory(Context context) {
        return new File(context.getCacheDir(), "reports");
    }

    /** Shows the report in a dialog. */
    static void show(Activity activity) {
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Diagnostic report")
                .setMessage(report(activity))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Writes the report to a file and offers it to other apps through a chooser. */
    static void share(Activity activity) {
        try {
            File file = DiagnosticStore.create(reportDirectory(activity), report(activity));
            Uri uri = new Uri.Builder().scheme("content")
                    .authority(activity.getPackageName() + ".diagnostics")
                    .appendPath(file.getName()).build();
            // The clip data carries the read grant over to the chooser and the app picked in it.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            send.setClipData(ClipData.newRawUri(file.getName(), uri));
            activity.startActivity(Intent.createChooser(send, "Share diagnostic report"));
        } catch (IOException | RuntimeException e) {
            // ActivityNotFoundException is a RuntimeException too.
            Log.w(TAG, "share", e);
            new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Diagnostic report")
                    .setMessage("The report couldn't be shared: " + e.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /** The notes and the logs' tails, each under a heading with its path. */
    private static String report(Context context) {
        File base = base(context);
        StringBuilder out = new StringBuilder();
        section(out, "Notes", new File(context.getFilesDir(), NOTES));
        section(out, "Setup log", BuildService.logFile(context));
        section(out, "Game log", new File(new File(base, gameId(context)), "vita3k.log"));
        return out.toString();
    }

    private static void section(StringBuilder out, String title, File file) {
        out.append("== ").append(title).append(": ").append(file).append(" ==\n");
        if (!file.isFile()) {
            out.append("(not there)\n\n");
            return;
        }
        try {
            // tail leaves out licence-key lines.
            out.append(DiagnosticLog.tail(file, TAIL_BYTES)).append('\n');
        } catch (IOException e) {
            out.append("(can't read: ").append(e.getMessage()).append(")\n\n");
        }
    }

    /** The game's id from game.json in the bundled build tools, read as BuildActivity does. */
    private static String gameId(Context context) {
        // The asset is there before the first step unpacks it, so the buttons always find it.
        try (InputStream in = context.getAssets().open("buildtools.zip");
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("game.json")) {
                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    byte[] block = new byte[8192];
                    for (int count; (count = zip.read(block)) > 0; ) {
                        json.write(block, 0, count);
                    }
                    return new JSONObject(json.toString("UTF-8")).optString("id");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "game.json", e);
        }
        return "";
    }
}
