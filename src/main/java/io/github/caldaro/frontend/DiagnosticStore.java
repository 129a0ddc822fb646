/*
 * Creates and looks up report files named report-<random UUID>.txt in one directory, and filters
 * provider column requests. create writes under a fresh unique name; resolve maps a name back to a
 * file only when it matches that pattern and lies directly in the directory.
 */
package io.github.caldaro.frontend;

import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

final class DiagnosticStore {
    private static final Pattern REPORT_NAME = Pattern.compile(
            "report-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.txt");

    static File create(File directory, String content) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create report directory");
        }
        File file;
        // createNewFile returns false if the name already exists, so another UUID is tried rather
        // than overwriting a report.
        do {
            file = new File(directory, "report-" + UUID.randomUUID() + ".txt");
        } while (!file.createNewFile());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (Throwable e) {
            file.delete();
            throw e;
        }
        return file;
    }

    static File resolve(File directory, String name) throws IOException {
        if (name == null || !REPORT_NAME.matcher(name).matches()) {
            throw new FileNotFoundException("Invalid report name");
        }
        // Both paths are canonicalized so the parent comparison holds despite symlinks or dot
        // segments; the target must also be an existing regular file.
        File safeDirectory = directory.getCanonicalFile();
        File file = new File(safeDirectory, name).getCanonicalFile();
        if (!safeDirectory.equals(file.getParentFile()) || !file.isFile()) {
            throw new FileNotFoundException("Report unavailable");
        }
        return file;
    }

    static String[] columns(String[] requested) {
        // A null projection means both columns; unknown names are dropped silently and duplicates
        // are kept.
        if (requested == null) {
            return new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        List<String> allowed = new ArrayList<>();
        for (String column : requested) {
            if (OpenableColumns.DISPLAY_NAME.equals(column) || OpenableColumns.SIZE.equals(column)) {
                allowed.add(column);
            }
        }
        return allowed.toArray(new String[0]);
    }
}
