/*
 * Serves files under a test folder the way a document picker's provider would. file() and tree()
 * turn real files into content URIs, and query, getType and openFile map those URIs back to files
 * under the registered root. register() must run first, since the root is static and shared by
 * every instance and helper.
 */
package io.github.caldaro.frontend;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The user's files as a document provider hands them to the app: content:// URIs for picked
 * files ({@link #file}) and picked folders ({@link #tree}), under one root folder of the test.
 */
public class PickedFiles extends ContentProvider {
    /**
     * The authority both the built URIs and the Robolectric registration use.
     */
    static final String AUTHORITY = "io.github.caldaro.frontend.test.picked";
    private static File root;

    /**
     * Sets the root for every later call and installs the provider with Robolectric under
     * AUTHORITY.
     */
    static void register(File folder) {
        root = folder;
        Robolectric.setupContentProvider(PickedFiles.class, AUTHORITY);
    }

    /**
     * Example: root/PCSE00001/a.bin becomes file/PCSE00001%2Fa.bin, since appendPath encodes the
     * slash and keeps the relative path as one segment.
     */
    static Uri file(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("file").appendPath(relative(file)).build();
    }

    static Uri tree(File folder) {
        // Example: a folder directly under root becomes tree/ followed by its name, the relative
        // path serving as the document id.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, relative(folder));
    }

    private static String relative(File file) {
        return root.toPath().relativize(file.toPath()).toString();
    }

    /**
     * Child and document URIs built from a tree carry the document id after a document segment;
     * plain file and tree URIs carry it second, after file or tree.
     */
    private static File resolve(Uri uri) {
        List<String> parts = uri.getPathSegments();
        int document = parts.indexOf("document");
        return new File(root, document >= 0 ? parts.get(document + 1) : parts.get(1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String order) {
        // With no projection asked for, rows hold the name and size.
        String[] columns = projection != null ? projection : new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = resolve(uri);
        // A URI ending in children lists the folder's direct entries, or nothing when it is not a
        // folder; any other URI yields one row, or none for a missing file.
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) row(cursor, columns, child);
        } else if (file.exists()) {
            row(cursor, columns, file);
        }
        return cursor;
    }

    private static void row(MatrixCursor cursor, String[] columns, File file) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Columns not handled here are left null.
            switch (columns[i]) {
                case OpenableColumns.DISPLAY_NAME: row[i] = file.getName(); break;
                case OpenableColumns.SIZE: row[i] = file.length(); break;
                case Document.COLUMN_DOCUMENT_ID: row[i] = relative(file); break;
                case Document.COLUMN_MIME_TYPE: row[i] = mime(file); break;
                default: row[i] = null;
            }
        }
        cursor.addRow(row);
    }

    private static String mime(File file) {
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public String getType(Uri uri) {
        return mime(resolve(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always opened read-only, whatever mode is asked.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Writes change nothing: insert gives null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
