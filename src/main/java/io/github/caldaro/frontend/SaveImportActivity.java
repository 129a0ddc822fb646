/*
 * Shows a choice dialog, launches a system picker for a folder or a zip, and hands the result to
 * FrontendStepActivity as an `--import-save` step. onActivityResult handles three requests: picker
 * results and the step's result. A picked folder is first mirrored into the cache, and the
 * `copied` field keeps that copy so the step-result branch can delete it. After the step, the
 * outcome and any "Save: " line found in a game log are shown in a final dialog. From that dialog
 * the user can go on to SetupActivity or close.
 */
package io.github.caldaro.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Imports a decrypted Vita save, picked as a folder or as a .zip of it, by running the
 * `--import-save` step. A picked folder is first copied out of the document provider into the
 * cache, and the step is given that copy.
 */
public class SaveImportActivity extends Activity {
    private static final String TAG = "SaveImport";

    /**
     * Request codes let onActivityResult tell the two pickers and the step apart; each must stay
     * distinct.
     */
    private static final int REQUEST_FOLDER = 1;
    private static final int REQUEST_ZIP = 2;
    private static final int REQUEST_STEP = 3;
    private static final String STATE_PICKER_LAUNCHED = "picker_launched";

    /** Set once a picker is launched; from then on its result, or the step's, comes back here. */
    private boolean pickerLaunched;

    /**
     * Stays null on the zip path; deleteTree ignores null, so the step-result branch can always
     * call it.
     */
    private File copied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, no second dialog is shown once a picker or the step is under way, because
        // its result will come back here; before that, the choice is shown again.
        pickerLaunched = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_PICKER_LAUNCHED, false);
        if (pickerLaunched) return;

        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Import a Vita save")
                .setMessage("Pick a decrypted save of this game (from a Vita with VitaShell or Apollo, or from a PC copy): "
                        + "its folder, or a .zip of it.\n\n"
                        + "A save in the same slot is replaced; the saves as they were are kept in the "
                        + "game's save-backups folder.")
                .setCancelable(false)
                .setPositiveButton("Folder…", (d, w) -> pickFolder())
                .setNeutralButton(".zip file…", (d, w) -> pickZip())
                .setNegativeButton("Cancel", (d, w) -> finish())
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PICKER_LAUNCHED, pickerLaunched);
    }

    private void pickFolder() {
        pickerLaunched = true;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
    }

    private void pickZip() {
        pickerLaunched = true;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/zip", "application/x-zip-compressed", "application/octet-stream" }),
                REQUEST_ZIP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_STEP) {
            // A missing intent or missing extra reads as -1, so only an explicit exit code of 0
            // counts as success.
            int rc = data != null
                    ? data.getIntExtra(FrontendStepActivity.EXTRA_EXIT_CODE, -1) : -1;
            deleteTree(copied);
            // saveMessage may return null, in which case done falls back to a generic success or
            // failure text.
            done(rc == 0, saveMessage());
            return;
        }

        // A cancelled picker gives a non-OK result or no URI, and the activity simply ends.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            finish();
            return;
        }

        String arg;
        if (requestCode == REQUEST_FOLDER) {
            copied = new File(getCacheDir(), "save-import");
            // Clears any copy left by an earlier import so stale files are not mixed into this
            // one.
            deleteTree(copied);
            try {
                copyTree(uri, DocumentsContract.getTreeDocumentId(uri), copied, 0);
            } catch (Exception e) {
                Log.w(TAG, "copy", e);
                done(false, "the folder could not be read: " + e.getMessage());
                return;
            }
            arg = copied.getAbsolutePath();
        } else {
            // The zip is not copied; the step receives the content URI as text and must open it
            // itself.
            arg = uri.toString();
        }

        String[] args = new String[]{ "--import-save", arg, "--quiet" };
        startActivityForResult(new Intent(this, FrontendStepActivity.class).putExtra("args", args),
                REQUEST_STEP);
    }

    /** Copies the children of a tree document into dest, going no deeper than depth 4. */
    private void copyTree(Uri tree, String documentId, File dest, int depth) throws Exception {
        // The root is depth 0, so directories nested more than four levels below the picked folder
        // are silently dropped.
        if (depth > 4) return;
        if (!dest.isDirectory() && !dest.mkdirs()) throw new java.io.IOException("could not create " + dest);

        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        String[] cols = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE };

        try (Cursor cursor = getContentResolver().query(children, cols, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String child = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                // Names with a slash, or equal to "." or "..", would resolve outside dest, so they
                // are skipped.
                if (name == null || name.contains("/") || name.equals("..") || name.equals(".")) continue;
                File to = new File(dest, name);

                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    copyTree(tree, child, to, depth + 1);
                } else {
                    // Files over 64 MiB are skipped.
                    if (cursor.getLong(3) > 64L * 1024 * 1024) continue;
                    Uri source = DocumentsContract.buildDocumentUriUsingTree(tree, child);
                    try (InputStream in = getContentResolver().openInputStream(source);
                         java.io.FileOutputStream out = new java.io.FileOutputStream(to)) {
                        byte[] buf = new byte[64 * 1024];
                        // A null stream leaves an empty file. Reading stops when read returns 0 or
                        // -1, and each chunk is at most 64 KiB.
                        for (int r; in != null && (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
                    }
                }
            }
        }
    }

    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        // Children go first because a directory can only be deleted once it is empty; failed
        // deletes are ignored.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** The text after the last "Save: " in the first game log that has such a line, or null. */
    private String saveMessage() {
        File ext = getExternalFilesDir(null);
        // Only directories directly under the external files dir are searched, in whatever order
        // listFiles gives.
        File[] kids = ext != null ? ext.listFiles(File::isDirectory) : null;
        if (kids == null) return null;

        for (File c : kids) {
            File log = new File(c, "vita3k.log");
            if (!log.isFile()) continue;
            String save = null;
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    int i = line.indexOf("Save: ");
                    // Later matches overwrite earlier ones; for example "x Save: slot 1 replaced"
                    // yields "slot 1 replaced", where 6 is the length of "Save: ".
                    if (i >= 0) save = line.substring(i + 6);
                }
            } catch (Exception e) {
                Log.w(TAG, "log", e);
            }
            if (save != null) return save;
        }
        return null;
    }

    private void done(boolean ok, String message) {
        if (message == null) {
            message = ok ? "The save is imported." : "The save could not be imported.";
        }
        File ext = getExternalFilesDir(null);
        // Shortens paths for display; with ext at "/d/files", "/d/files/game/savedata" becomes
        // "game/savedata".
        if (ext != null) message = message.replace(ext.getAbsolutePath() + "/", "");

        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(ok ? "Save imported" : "No save imported")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Play", (d, w) -> {
                    // Play starts SetupActivity and finishes this one, so Back does not return to
                    // the import dialog.
                    startActivity(new Intent(this, SetupActivity.class));
                    finish();
                })
                .setNegativeButton("Close", (d, w) -> finish())
                .show();
    }
}
