/*
 * Installs the bundled build tools under files/buildtools and runs the bundled Python from them.
 * unpack compares the buildtools.json asset with the copy stored in that directory. If the two
 * differ, it deletes the directory, extracts buildtools.zip, points the zig link at the native
 * library and writes the stamp last. python builds a process for the launcher in the native
 * library directory, with environment setting the paths into the unpacked tree. run streams that
 * process's output and returns its exit code. The build service calls unpack before each run.
 */
package io.github.caldaro.frontend;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Unpacks the bundled build tools from the assets and runs Python from
// them.
final class BuildTools {
    /**
     * The same name is used for the asset and for the copy written into the root after a complete
     * unpack.
     */
    private static final String STAMP = "buildtools.json";
    private static final String ZIP = "buildtools.zip";

    private BuildTools() {}

    // Whether this package carries the build tools at all.
    static boolean present(Context context) {
        try {
            // Listing "" gives the top-level asset names; if listing fails, the tools count as
            // absent.
            return java.util.Arrays.asList(context.getAssets().list(""))
                .contains(STAMP);
        } catch (IOException error) { return false; }
    }

    static File root(Context context) {
        return new File(context.getFilesDir(), "buildtools");
    }

    static File toolchain(Context context) {
        return new File(root(context), "toolchain");
    }

    static File kit(Context context) {
        return new File(root(context), "kit");
    }

    private static String libdir(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    // Unpacks the bundled tools, only when the stamp has changed.
    static void unpack(Context context, java.util.function.Consumer<String> line)
        throws IOException {
        // The whole stamp is read as text and compared exactly, byte for byte after decoding.
        String wanted = new String(readAll(context.getAssets().open(STAMP)),
                                   StandardCharsets.UTF_8);
        File base = root(context);
        File mark = new File(base, STAMP);
        if (mark.isFile() && new String(readAll(new FileInputStream(mark)),
                                        StandardCharsets.UTF_8).equals(wanted)) {
            // Even when nothing needs extracting, the zig link is checked, and linkZig recreates
            // it if it is missing or points elsewhere.
            linkZig(context);
            return;
        }
        line.accept("unpacking the build tools");
        // The old tree is removed first, so no file from an earlier tool set survives beside the
        // new one.
        deleteTree(base);
        if (!base.mkdirs()) throw new IOException("could not make " + base);
        // The trailing separator stops a sibling directory such as "buildtools2" from passing the
        // prefix test.
        String guard = base.getCanonicalPath() + File.separator;
        int files = 0;
        byte[] buffer = new byte[1 << 16];
        try (ZipInputStream zip = new ZipInputStream(
                 new BufferedInputStream(context.getAssets().open(ZIP), 1 << 16))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(base, entry.getName());
                // Refuse entries whose names escape the root.
                if (!out.getCanonicalPath().startsWith(guard))
                    throw new IOException("bad entry " + entry.getName());
                // Parents are also created for file entries, because the archive may not list
                // every directory on its own.
                if (entry.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("could not make " + parent);
                try (FileOutputStream output = new FileOutputStream(out)) {
                    // Reading stops at the end of the current entry, where read returns -1.
                    for (int got; (got = zip.read(buffer)) > 0; )
                        output.write(buffer, 0, got);
                }
                // Only file entries are counted for the closing message.
                files++;
            }
        }
        // The link has to be made after extraction, because deleteTree removed any earlier one.
        linkZig(context);
        // The stamp is written only after everything else succeeds; if unpacking stops earlier, no
        // matching stamp exists and the next call unpacks again.
        try (FileOutputStream output = new FileOutputStream(mark)) {
            output.write(wanted.getBytes(StandardCharsets.UTF_8));
        }
        line.accept("unpacked " + files + " files");
    }

    // Links toolchain/zig/zig to the libzig.so shipped as a native
    // library, unless the link is already in place.
    private static void linkZig(Context context) throws IOException {
        File directory = new File(toolchain(context), "zig");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("could not make " + directory);
        File link = new File(directory, "zig");
        String target = libdir(context) + "/libzig.so";
        try {
            // A link that already points at this target is kept. Anything else at that path, such
            // as a stale link or a plain file, is removed and replaced.
            if (isLink(link) && target.equals(
                    android.system.Os.readlink(link.getPath()))) return;
            link.delete();
            android.system.Os.symlink(target, link.getPath());
        } catch (android.system.ErrnoException error) {
            // Errors are rethrown as IOException, so callers handle a single exception type.
            throw new IOException("could not link zig: " + error.getMessage());
        }
    }

    // A process that runs the bundled Python launcher with the given
    // arguments, its error output merged into its standard output.
    static ProcessBuilder python(Context context, List<String> arguments) {
        String libs = libdir(context);
        List<String> command = new ArrayList<>();
        // The launcher comes first in the command, followed by the caller's arguments unchanged.
        command.add(libs + "/libpython-launcher.so");
        command.addAll(arguments);
        ProcessBuilder builder = new ProcessBuilder(command);
        environment(context, builder.environment());
        // Merging the error output lets run's single reader see error lines too, and stops an
        // unread error pipe from stalling the process.
        builder.redirectErrorStream(true);
        return builder;
    }

    /**
     * Writes into the given map, normally a ProcessBuilder's environment, replacing any keys it
     * sets.
     */
    static void environment(Context context, java.util.Map<String, String> env) {
        File base = root(context);
        String libs = libdir(context);
        File home = new File(base, "python");
        env.put("PYTHONHOME", home.getPath());
        env.put("PYTHONPATH", new File(base, "site").getPath());
        // Unbuffered output makes lines arrive as soon as they are printed, so progress reports
        // appear live.
        env.put("PYTHONUNBUFFERED", "1");
        env.put("LD_LIBRARY_PATH", libs);
        env.put("LIBCAPSTONE_PATH", libs);
        env.put("ZIG_LIB_DIR", new File(base, "zig/lib").getPath());
        env.put("HOME", base.getPath());
        env.put("TMPDIR", context.getCacheDir().getPath());
    }

    // Runs a command, streaming its output line by line, and returns its
    // exit code.
    static int run(ProcessBuilder builder,
                   java.util.function.Consumer<String> line)
        throws IOException, InterruptedException {
        Process process = builder.start();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(
                 process.getInputStream(), StandardCharsets.UTF_8))) {
            // Output is read to its end before waiting, so the process never blocks on a full
            // pipe.
            for (String text; (text = output.readLine()) != null; ) line.accept(text);
        }
        return process.waitFor();
    }

    private static byte[] readAll(InputStream input) throws IOException {
        // Takes over the stream and closes it, even when reading fails.
        try (InputStream in = input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int got; (got = in.read(chunk)) > 0; ) bytes.write(chunk, 0, got);
            return bytes.toByteArray();
        }
    }

    // Deletion must not follow a link out of the tree.
    private static void deleteTree(File target) {
        // A symlinked directory is not descended into: only the link itself is deleted, not what
        // it points to.
        File[] children = target.isDirectory() && !isLink(target)
            ? target.listFiles() : null;
        if (children != null) for (File child : children) deleteTree(child);
        target.delete();
    }

    private static boolean isLink(File target) {
        try {
            // lstat looks at the path itself without following a link, unlike File.isDirectory;
            // when the path cannot be examined, such as when it is missing, the result is false.
            return android.system.OsConstants.S_ISLNK(
                android.system.Os.lstat(target.getPath()).st_mode);
        } catch (android.system.ErrnoException error) {
            return false;
        }
    }
}
