/*
 * Stand-in for the native front end: the emulator core that SDL's main function runs (behind
 * org.libsdl.app.SDLActivity.nativeRunMain), a host program that is not rebuilt here. It acts on
 * the step's arguments the way the app expects their effects, computed from its input:
 *   --install-firmware F            F must exist; it is logged (the firmware is not parsed);
 *   --install-content F [--license L]
 *                                   a .zip or .vpk is unpacked: a game (eboot.bin inside) under
 *                                   fs/ux0/app/<title>/, an add-on or mod under
 *                                   fs/ux0/addcont/<title_id>/<name>/; a .pkg can't be decrypted;
 *   --dump-elfs N                   writes <id>/elfdumps/<title>/<title>_eboot.elf for each
 *                                   installed title (a copy of its eboot.bin; N is not waited);
 *   --import-save P --quiet         puts a save folder or .zip in the game's save folder, the old
 *                                   save moved to <id>/save-backups/<time>/ first; the result, or
 *                                   why it failed, on a "Save: " line;
 *   no step argument                the game: shows the on-screen controls and logs the input it
 *                                   receives until the activity finishes.
 * The game folder and id are the app's (BuildActivity.gameDir, game.json's "id"). What a run does
 * goes to <game folder>/<id>/vita3k.log, which each run starts anew; a failure writes its reason to
 * <game folder>/<id>/step-error.txt and returns 1.
 */
package standin;

import android.app.Activity;

import io.github.caldaro.frontend.InputStateAggregator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class NativeFrontend {
    /** What the game asks of configureOnScreenControls when it starts. */
    static final int CONTROLS_STYLE = 0;
    static final int CONTROLS_SIZE = 100;
    static final float[] CONTROLS_MATRIX = null;
    static final int CONTROLS_OPACITY = 100;
    static final String CONTROLS_LAYOUT = "";

    /** The game's log, set when main starts; touches are logged there too. */
    private static volatile File log;

    private NativeFrontend() {}

    public static int main(Activity activity, String[] args) {
        File external = activity.getExternalFilesDir(null);
        File dir = external != null ? external : activity.getFilesDir();
        JSONObject game = game(activity);
        File own = new File(dir, game.optString("id"));
        own.mkdirs();
        log = new File(own, "vita3k.log");
        log.delete();
        append("args: " + String.join(" ", args));
        try {
            boolean step = false;
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equals("--quiet")) continue;
                if (!arg.matches("--(install-firmware|install-content|dump-elfs|import-save)")) {
                    throw new IOException("unknown argument \"" + arg + "\"");
                }
                if (i + 1 >= args.length) throw new IOException(arg + " needs a value");
                String value = args[++i];
                step = true;
                if (arg.equals("--install-firmware")) {
                    if (!new File(value).isFile()) throw new IOException(value + ": no such firmware file");
                    append("firmware: " + value + " (" + new File(value).length() + " bytes)");
                } else if (arg.equals("--install-content")) {
                    String license = null;
                    if (i + 2 < args.length && args[i + 1].equals("--license")) {
                        license = args[i + 2];
                        i += 2;
                    }
                    installContent(dir, game.optString("title_id"), new File(value), license);
                } else if (arg.equals("--dump-elfs")) {
                    dumpElfs(dir, own, value);
                } else {
                    try {
                        importSave(dir, own, game.optString("title_id"), new File(value));
                    } catch (IOException e) {
                        append("Save: " + e.getMessage());
                        throw e;
                    }
                }
            }
            if (!step) play(activity);
            return 0;
        } catch (Exception e) {
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            append("error: " + reason);
            try (OutputStream out = new FileOutputStream(new File(own, "step-error.txt"))) {
                out.write((reason + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The log has the reason.
            }
            return 1;
        }
    }

    /** A touch the on-screen controls passed on; x and y from 0 to 1. */
    public static void touch(int device, int finger, int action, float x, float y, float pressure) {
        // MotionEvent's actions: down 0, up 1, move 2, cancel 3, pointer down 5, pointer up 6.
        String what = action == 0 || action == 5 ? "down" : action == 2 ? "move"
                : action == 1 || action == 3 || action == 6 ? "up" : "action " + action;
        append(String.format(Locale.ROOT, "touch %s finger %d at %.3f %.3f", what, finger, x, y));
    }

    private static synchronized void append(String line) {
        if (log == null) return;
        try (FileWriter out = new FileWriter(log, true)) {
            out.write(line + "\n");
        } catch (IOException ignored) {
            // Nowhere else to say it.
        }
    }

    /** game.json inside the asset buildtools.zip, as BuildActivity.game() reads it. */
    private static JSONObject game(Activity activity) {
        try (ZipInputStream zip = new ZipInputStream(activity.getAssets().open("buildtools.zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("game.json")) {
                    return new JSONObject(new String(readAll(zip), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception ignored) {
            // No game.json: empty id and title.
        }
        return new JSONObject();
    }

    private static void installContent(File dir, String titleId, File file, String license)
            throws IOException {
        String name = file.getName();
        String lower = name.toLowerCase(Locale.ROOT);
        if (!file.isFile()) throw new IOException(name + ": no such file");
        if (lower.endsWith(".pkg")) {
            throw new IOException(license == null
                    ? name + " needs its licence (work.bin or .rif)"
                    : name + ": this stand-in front end can't decrypt .pkg files");
        }
        if (!lower.endsWith(".zip") && !lower.endsWith(".vpk")) {
            throw new IOException(name + " isn't a .zip, .vpk or .pkg");
        }
        try (ZipFile zip = new ZipFile(file)) {
            // The shallowest eboot.bin marks a game: its folder's name is the title.
            String eboot = null;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String entry = e.nextElement().getName();
                if ((entry.equals("eboot.bin") || entry.endsWith("/eboot.bin"))
                        && (eboot == null || entry.length() < eboot.length())) {
                    eboot = entry;
                }
            }
            File target;
            String prefix;
            if (eboot != null) {
                prefix = eboot.substring(0, eboot.length() - "eboot.bin".length());
                String title = prefix.isEmpty() ? titleId
                        : new File(prefix).getName();
                target = new File(dir, "fs/ux0/app/" + title);
            } else {
                prefix = topFolder(zip);
                String base = prefix.isEmpty() ? name.substring(0, name.lastIndexOf('.'))
                        : prefix.substring(0, prefix.length() - 1);
                target = new File(dir, "fs/ux0/addcont/" + titleId + "/" + base);
            }
            int count = unzip(zip, prefix, target);
            append("content: " + name + ": " + count + " files into " + target);
        }
    }

    private static void dumpElfs(File dir, File own, String seconds) throws IOException {
        append("dump: the game would run " + seconds + " seconds (not waited here)");
        File[] apps = new File(dir, "fs/ux0/app").listFiles();
        int dumped = 0;
        for (File app : apps != null ? apps : new File[0]) {
            File eboot = new File(app, "eboot.bin");
            if (!eboot.isFile()) continue;
            File out = new File(own, "elfdumps/" + app.getName() + "/" + app.getName() + "_eboot.elf");
            out.getParentFile().mkdirs();
            Files.copy(eboot.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            append("dump: " + out);
            dumped++;
        }
        if (dumped == 0) throw new IOException("no installed game to dump (fs/ux0/app has no eboot.bin)");
    }

    private static void importSave(File dir, File own, String titleId, File from)
            throws IOException {
        File saves = new File(dir, "fs/ux0/user/00/savedata/" + titleId);
        // Staged first, so a save with nothing in it leaves the old one alone.
        File staged = new File(own, "save-import.tmp");
        deleteTree(staged);
        int count;
        if (from.isDirectory()) {
            count = copyTree(from, staged);
        } else if (from.isFile()) {
            try (ZipFile zip = new ZipFile(from)) {
                count = unzip(zip, topFolder(zip), staged);
            }
        } else {
            throw new IOException(from + ": no such save folder or .zip");
        }
        if (count == 0) {
            deleteTree(staged);
            throw new IOException(from.getName() + " holds no save files");
        }
        String[] old = saves.list();
        if (old != null && old.length > 0) {
            File backup = new File(own, "save-backups/"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()));
            backup.getParentFile().mkdirs();
            if (!saves.renameTo(backup)) throw new IOException("can't move the old save to " + backup);
            append("save: the old save is in " + backup);
        } else {
            deleteTree(saves);
        }
        saves.getParentFile().mkdirs();
        if (!staged.renameTo(saves)) throw new IOException("can't move the save into " + saves);
        append("Save: imported " + count + " files into " + saves.getAbsolutePath());
    }

    /** The play: the controls are shown, then the input is logged until the activity goes. */
    private static void play(Activity activity) throws Exception {
        // The native side calls this by name, as JNI does.
        activity.getClass().getMethod("configureOnScreenControls", boolean.class, int.class,
                int.class, float[].class, int.class, String.class).invoke(activity, true,
                CONTROLS_STYLE, CONTROLS_SIZE, CONTROLS_MATRIX, CONTROLS_OPACITY, CONTROLS_LAYOUT);
        append("game: running");
        String last = null;
        while (!activity.isFinishing() && !activity.isDestroyed()) {
            String input = String.format(Locale.ROOT,
                    "input: buttons 0x%04x left %.2f %.2f right %.2f %.2f",
                    InputStateAggregator.buttons(), InputStateAggregator.axis(0),
                    InputStateAggregator.axis(1), InputStateAggregator.axis(2),
                    InputStateAggregator.axis(3));
            if (!input.equals(last)) append(input);
            last = input;
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                break;
            }
        }
        append("game: ended");
    }

    /** The single folder that every entry of the zip is under ("T/"), or "". */
    private static String topFolder(ZipFile zip) {
        String top = null;
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            String entry = e.nextElement().getName();
            int slash = entry.indexOf('/');
            String first = slash > 0 ? entry.substring(0, slash + 1) : "";
            if (top == null) top = first;
            if (first.isEmpty() || !first.equals(top)) return "";
        }
        return top != null ? top : "";
    }

    /** Writes the zip's files under prefix into target, prefix stripped; returns their count. */
    private static int unzip(ZipFile zip, String prefix, File target) throws IOException {
        // The target's own name is kept as given, so a folder named ".." can't take entries out.
        String guard = target.getParentFile().getCanonicalPath() + File.separator
                + target.getName() + File.separator;
        int count = 0;
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
            File out = new File(target, entry.getName().substring(prefix.length()));
            if (!out.getCanonicalPath().startsWith(guard)) {
                throw new IOException(entry.getName() + " would be written outside " + target);
            }
            out.getParentFile().mkdirs();
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            count++;
        }
        return count;
    }

    private static int copyTree(File from, File to) throws IOException {
        int count = 0;
        File[] kids = from.listFiles();
        for (File kid : kids != null ? kids : new File[0]) {
            File out = new File(to, kid.getName());
            if (kid.isDirectory()) {
                count += copyTree(kid, out);
            } else {
                out.getParentFile().mkdirs();
                Files.copy(kid.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                count++;
            }
        }
        return count;
    }

    private static void deleteTree(File file) {
        File[] kids = file.listFiles();
        if (kids != null) for (File kid : kids) deleteTree(kid);
        file.delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        for (int count; (count = in.read(block)) > 0; ) out.write(block, 0, count);
        return out.toByteArray();
    }
}
