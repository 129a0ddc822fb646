/*
 * Serves generated report files read-only through a content provider. Each URI must have exactly
 * one path segment, which DiagnosticStore.resolve checks against the report name pattern inside
 * the report directory. openFile returns a read-only descriptor, query returns one row of name and
 * size, and insert, delete and update throw.
 */
package io.github.caldaro.frontend;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Read-only provider scoped to app-generated report filenames. */
public class DiagnosticProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    private File report(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("Provider unavailable");
        }
        // A URI with more than one segment, such as a/report-….txt, is rejected before any path is
        // built.
        if (uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException("Invalid report path");
        }
        try {
            return DiagnosticStore.resolve(ImportDiagnostics.reportDirectory(context), uri.getLastPathSegment());
        } catch (IOException e) {
            throw new FileNotFoundException("Report unavailable");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, matching the MODE_READ_ONLY open below.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Reports are read-only");
        }
        return ParcelFileDescriptor.open(report(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] columns = DiagnosticStore.columns(projection);
        MatrixCursor result = new MatrixCursor(columns);
        try {
            File report = report(uri);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Any column that is not the display name must be the size column, because
                // columns() drops everything else.
                row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? report.getName() : report.length();
            }
            result.addRow(row);
        } catch (FileNotFoundException ignored) {
        }
        return result;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
