/*
 * Validates a user-selected driver ZIP and stores it in driversDir under a name built from a
 * sanitized stem and a hash prefix. install first streams the input into a temp file in cacheDir
 * while hashing it and capping its size. It then reopens that file as a ZipFile to check entry
 * paths, entry count, total uncompressed size and the ELF headers of .so entries, and it captures
 * meta.json or driver_name.txt. The library is chosen from meta.json first, then driver_name.txt,
 * else a single Vulkan-named .so; only that last case stores a rewritten ZIP with an added
 * driver_name.txt. The result goes through a .part file and is moved into place, and the finally
 * block deletes whatever temp file is left.
 */
package io.github.caldaro.frontend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** ZIP validation and normalized storage for custom Vulkan driver packages. */
final class DriverPackage {
    /**
     * Caps the compressed bytes read from the input stream: 128 MiB.
     */
    static final long MAX_ZIP_BYTES = 128L * 1024L * 1024L;
    /**
     * Caps the sum of decompressed bytes over all entries (512 MiB); checked during validation and
     * again while rewriting.
     */
    static final long MAX_EXPANDED_BYTES = 512L * 1024L * 1024L;
    /**
     * Directory entries count toward this limit as well as files.
     */
    static final int MAX_ENTRIES = 2048;
    static final int MAX_PATH_LENGTH = 240;
    static final int MAX_STEM_LENGTH = 70;
    /**
     * Per-file cap on the bytes captured from meta.json or driver_name.txt.
     */
    static final int MAX_META_BYTES = 64 * 1024;

    /**
     * The 16-byte ELF identification block plus the 2-byte e_type and 2-byte e_machine fields.
     */
    private static final int ELF_HEADER_BYTES = 20;
    /**
     * ELF constants: class 2 is 64-bit, data 1 is little-endian, type 3 is a shared object,
     * machine 183 is AArch64.
     */
    private static final int ELF_CLASS_64 = 2;
    private static final int ELF_DATA_LSB = 1;
    private static final int ELF_TYPE_DYN = 3;
    private static final int ELF_MACHINE_AARCH64 = 183;

    private DriverPackage() {}

    /**
     * Rejects absolute paths, backslashes, colons, control characters, empty segments and "." or
     * ".." segments; one trailing slash is allowed so that directory entries pass.
     */
    static boolean isSafeEntryPath(String path) {
        if (path == null || path.isEmpty() || path.length() > MAX_PATH_LENGTH
                || path.startsWith("/") || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c < 0x20 || c == 0x7f) return false;
        }

        // "lib/" becomes "lib" and passes, while "lib//" leaves "lib/", which is rejected; split
        // with -1 keeps empty pieces, so "a//b" also fails.
        String candidate = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        if (candidate.isEmpty() || candidate.endsWith("/")) return false;
        for (String part : candidate.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        return true;
    }

    /**
     * length is the count of valid bytes in data, so a short or truncated header fails. e_type and
     * e_machine are read as little-endian 16-bit values; bytes 0xB7 0x00 give 183.
     */
    static boolean isArm64SharedLibrary(byte[] data, int length) {
        return data != null && length >= ELF_HEADER_BYTES
                && data[0] == 0x7f
                && data[1] == 'E'
                && data[2] == 'L'
                && data[3] == 'F'
                && (data[4] & 0xff) == ELF_CLASS_64
                && (data[5] & 0xff) == ELF_DATA_LSB
                && (data[16] & 0xff) + ((data[17] & 0xff) << 8) == ELF_TYPE_DYN
                && (data[18] & 0xff) + ((data[19] & 0xff) << 8) == ELF_MACHINE_AARCH64;
    }

    /**
     * Drops a trailing ".zip" or ".adpkg.zip" in any case, maps other characters to '_', and trims
     * edge punctuation. "My Driver (v2).adpkg.zip" gives "My_Driver__v2_", which is trimmed to
     * "My_Driver__v2".
     */
    static String sanitizeStem(String raw) {
        String stem = raw == null ? "" : raw;
        stem = stem.replaceFirst("(?i)(\\.adpkg)?\\.zip$", "");
        stem = stem.replaceAll("[^A-Za-z0-9._-]", "_");
        stem = trimEdgePunctuation(stem);
        // Trimming runs again after the cut, because truncation can leave '.', '-' or '_' at the
        // new end.
        if (stem.length() > MAX_STEM_LENGTH) {
            stem = trimEdgePunctuation(stem.substring(0, MAX_STEM_LENGTH));
        }
        return stem.isEmpty() ? "driver" : stem;
    }

    /**
     * Removes runs of '.', '-' and '_' from both ends; a string made only of these becomes empty.
     */
    private static String trimEdgePunctuation(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && isEdgePunctuation(text.charAt(start))) start++;
        while (end > start && isEdgePunctuation(text.charAt(end - 1))) end--;
        return text.substring(start, end);
    }

    private static boolean isEdgePunctuation(char c) {
        return c == '.' || c == '-' || c == '_';
    }

    /**
     * Needed because driver_name.txt is read back with parseDriverNameText, which stops at the
     * first whitespace, so a path with a space would be cut short.
     */
    private static boolean containsWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) return true;
        }
        return false;
    }

    /**
     * A scanner rather than a full JSON parser: the first quoted key followed by ':' and named
     * libraryName wins, at any nesting depth. For {"name":"x","libraryName":"lib/vk.so"} the value
     * string "x" is read as a key, is not followed by ':', and is skipped; the result is
     * "lib/vk.so". Returns null when the value is not a string, is empty or has a bad escape.
     */
    static String parseMetaLibraryName(String json) {
        if (json == null || json.isEmpty()) return null;
        int length = json.length();
        int i = 0;
        while (i < length) {
            if (json.charAt(i) != '"') {
                i++;
                continue;
            }

            StringBuilder key = new StringBuilder();
            i = readJsonString(json, i, key);
            // A malformed string anywhere before libraryName makes the whole lookup fail.
            if (i < 0) return null;
            while (i < length && Character.isWhitespace(json.charAt(i))) i++;
            if (i >= length || json.charAt(i) != ':') continue;
            i++;
            while (i < length && Character.isWhitespace(json.charAt(i))) i++;
            if (!key.toString().equals("libraryName")) continue;

            // A libraryName whose value is not a string, such as a number or null, gives null
            // rather than a later match.
            if (i >= length || json.charAt(i) != '"') return null;
            StringBuilder value = new StringBuilder();
            i = readJsonString(json, i, value);
            return i >= 0 && value.length() != 0 ? value.toString() : null;
        }
        return null;
    }

    private static int readJsonString(String json, int start, StringBuilder out) {
        int length = json.length();
        int i = start + 1;
        while (i < length) {
            char c = json.charAt(i++);
            if (c == '"') return i;
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (i >= length) return -1;
            switch (json.charAt(i++)) {
                case '"': out.append('"'); break;
                case '\\': out.append('\\'); break;
                case '/': out.append('/'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (i + 4 > length) return -1;
                    try {
                        out.append((char) Integer.parseInt(json.substring(i, i + 4), 16));
                    } catch (NumberFormatException e) {
                        return -1;
                    }
                    i += 4;
                    break;
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the first whitespace-delimited token and ignores the rest, so "lib/vk.so\n" gives
     * "lib/vk.so"; blank text gives null.
     */
    static String parseDriverNameText(String text) {
        if (text == null) return null;
        int length = text.length();
        int i = 0;
        while (i < length && Character.isWhitespace(text.charAt(i))) i++;
        int start = i;
        while (i < length && !Character.isWhitespace(text.charAt(i))) i++;
        return i > start ? text.substring(start, i) : null;
    }

    /**
     * Besides the general entry-path rules, this rejects directory-style paths; a null input gives
     * null.
     */
    private static String validateLibraryPath(String path) {
        if (path == null || path.isEmpty() || path.endsWith("/") || !isSafeEntryPath(path)) return null;
        return path;
    }

    static String install(InputStream zipInput, String suggestedName, File cacheDir, File driversDir)
            throws IOException {
        return install(
                zipInput,
                suggestedName,
                cacheDir,
                driversDir,
                MAX_ZIP_BYTES,
                MAX_EXPANDED_BYTES,
                MAX_ENTRIES);
    }

    /**
     * Returns the stored stem, which is the file name without ".zip". Any validation failure
     * surfaces as an IOException with a user-facing message, and nothing is placed in driversDir.
     */
    static String install(InputStream zipInput, String suggestedName, File cacheDir, File driversDir,
            long maxZipBytes, long maxExpandedBytes, int maxEntries) throws IOException {
        if (zipInput == null) throw new IOException("Could not open the selected ZIP file.");
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("Could not access temporary cache storage.");
        }

        // Created before the try so the finally block always deletes it; temp is set only once
        // validation has passed.
        File tempZip = File.createTempFile("driver-", ".zip", cacheDir);
        File temp = null;
        try {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("SHA-256 is unavailable.", e);
            }

            long copied = 0;
            try (OutputStream zipOutput = new FileOutputStream(tempZip)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = zipInput.read(buffer)) != -1) {
                    copied += read;
                    // The check runs before the write, so the chunk that crosses the limit is
                    // neither hashed nor written.
                    if (copied > maxZipBytes) {
                        throw new IOException("Driver ZIP exceeds the maximum allowed size.");
                    }
                    // The digest covers exactly the input bytes, so identical input always yields
                    // the same hash suffix.
                    digest.update(buffer, 0, read);
                    zipOutput.write(buffer, 0, read);
                }
            }
            if (copied == 0) throw new IOException("The selected ZIP file is empty.");

            // Insertion order follows the ZIP's entry order, which writeNormalizedZip reproduces;
            // the map also detects duplicate names.
            LinkedHashMap<String, ZipEntry> entries = new LinkedHashMap<>();
            try (ZipFile zip = new ZipFile(tempZip)) {
                Set<String> arm64Libraries = new HashSet<>();
                List<String> vulkanLibraries = new ArrayList<>();
                byte[] buffer = new byte[64 * 1024];
                String meta = null;
                String driverName = null;
                long total = 0;
                for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
                    ZipEntry entry = it.nextElement();
                    String name = entry.getName();
                    if (!isSafeEntryPath(name)) {
                        throw new IOException("Unsafe or invalid path in ZIP: " + name);
                    }
                    if (entries.containsKey(name)) {
                        throw new IOException("Duplicate entry in ZIP: " + name);
                    }
                    // Checked before put, so exactly maxEntries entries are accepted; with 2048
                    // the 2049th entry throws.
                    if (entries.size() >= maxEntries) throw new IOException("ZIP contains too many entries.");
                    entries.put(name, entry);
                    // Directory entries are recorded for path and count checks but are not read.
                    if (entry.isDirectory()) continue;

                    boolean isSo = name.toLowerCase(Locale.ROOT).endsWith(".so");
                    // Only the exact names at the ZIP root count as metadata files;
                    // "sub/meta.json" is ordinary content.
                    boolean isMeta = name.equals("meta.json");
                    boolean isDriverName = name.equals("driver_name.txt");
                    byte[] header = isSo ? new byte[ELF_HEADER_BYTES] : null;
                    int headerRead = 0;
                    ByteArrayOutputStream captured = isMeta || isDriverName
                            ? new ByteArrayOutputStream()
                            : null;

                    try (InputStream input = zip.getInputStream(entry)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Counts bytes actually inflated rather than the sizes declared in the
                            // entries, so the limit holds even if the headers are wrong.
                            total += read;
                            if (total > maxExpandedBytes) {
                                throw new IOException("Driver ZIP exceeds the maximum uncompressed size.");
                            }
                            // Fills the header from the start of the stream across reads; an entry
                            // shorter than 20 bytes leaves headerRead below 20 and fails the ELF
                            // test.
                            if (header != null && headerRead < ELF_HEADER_BYTES) {
                                int n = Math.min(read, ELF_HEADER_BYTES - headerRead);
                                System.arraycopy(buffer, 0, header, headerRead, n);
                                headerRead += n;
                            }
                            if (captured != null) {
                                // Checked before the write, so a file of exactly 64 KiB is
                                // accepted.
                                if (captured.size() + read > MAX_META_BYTES) {
                                    throw new IOException("Driver metadata file is unexpectedly large.");
                                }
                                captured.write(buffer, 0, read);
                            }
                        }
                    }
                    if (isSo && isArm64SharedLibrary(header, headerRead)) {
                        arm64Libraries.add(name);
                    }
                    // Matches "vulkan" anywhere in the full path, so "vulkan/libfoo.so" counts.
                    if (isSo && name.toLowerCase(Locale.ROOT).contains("vulkan")) {
                        vulkanLibraries.add(name);
                    }
                    if (isMeta) meta = captured.toString(StandardCharsets.UTF_8.name());
                    if (isDriverName) driverName = captured.toString(StandardCharsets.UTF_8.name());
                }

                // Set only when a lone Vulkan library has to be named in an added driver_name.txt.
                String loneVulkanLibrary = null;
                // meta.json takes precedence, and driver_name.txt is then ignored even if invalid;
                // in these two branches other Vulkan-named libraries are not inspected.
                if (meta != null) {
                    String path = validateLibraryPath(parseMetaLibraryName(meta));
                    if (path == null) throw new IOException("meta.json has a missing or invalid libraryName.");
                    ZipEntry target = entries.get(path);
                    if (target == null || target.isDirectory()) {
                        throw new IOException("meta.json references a library missing from the ZIP: " + path);
                    }
                    // The named entry must have passed the ELF header test during the scan.
                    if (!arm64Libraries.contains(path)) {
                        throw new IOException("The library named in meta.json is not an ARM64 shared library.");
                    }
                } else if (driverName != null) {
                    String path = validateLibraryPath(parseDriverNameText(driverName));
                    if (path == null) {
                        throw new IOException("driver_name.txt has a missing or invalid library path.");
                    }
                    ZipEntry target = entries.get(path);
                    if (target == null || target.isDirectory()) {
                        throw new IOException("driver_name.txt references a library missing from the ZIP: " + path);
                    }
                    if (!arm64Libraries.contains(path)) {
                        throw new IOException("The library named in driver_name.txt is not an ARM64 shared library.");
                    }
                } else if (vulkanLibraries.isEmpty()) {
                    throw new IOException("No Vulkan shared library (.so) found in the ZIP.");
                } else {
                    // Every Vulkan-named library must be ARM64 before the count is checked, so one
                    // non-ARM64 library among two reports the ARM64 error.
                    for (String path : vulkanLibraries) {
                        if (!arm64Libraries.contains(path)) {
                            throw new IOException("Vulkan library is not an ARM64 shared library: " + path);
                        }
                    }
                    if (vulkanLibraries.size() != 1) {
                        throw new IOException("Multiple Vulkan libraries found without meta.json or driver_name.txt.");
                    }
                    loneVulkanLibrary = vulkanLibraries.get(0);
                    if (containsWhitespace(loneVulkanLibrary)) {
                        throw new IOException("Vulkan library path cannot contain whitespace without meta.json.");
                    }
                }

                // The drivers directory is created only after validation succeeds.
                if (!driversDir.isDirectory() && !driversDir.mkdirs()) {
                    throw new IOException("Could not create the drivers directory.");
                }
                // The .part file sits in the destination directory, so the final move is a rename
                // within one directory and can be atomic.
                temp = File.createTempFile(".driver-", ".part", driversDir);
                // With an explicit meta.json or driver_name.txt, the original bytes are stored
                // unchanged.
                if (loneVulkanLibrary == null) {
                    copyFile(tempZip, temp);
                } else {
                    writeNormalizedZip(zip, entries, loneVulkanLibrary, temp, maxExpandedBytes);
                }
            }

            StringBuilder shortHash = new StringBuilder();
            byte[] hash = digest.digest();
            // The first four hash bytes become eight hex digits; bytes 3a 07 b1 c9 give
            // "3a07b1c9".
            for (int i = 0; i < 4; i++) {
                shortHash.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xff));
            }
            String stem = sanitizeStem(suggestedName) + "-" + shortHash.substring(0, 8);
            // The same suggested name and content map to the same file, which REPLACE_EXISTING
            // overwrites.
            Path finalPath = new File(driversDir, stem + ".zip").toPath();
            moveIntoPlace(temp.toPath(), finalPath);
            // Cleared so the finally block does not delete the file that was just moved.
            temp = null;
            return stem;
        } finally {
            // Runs on success and on every failure; temp is non-null here only if it was never
            // moved.
            tempZip.delete();
            if (temp != null) temp.delete();
        }
    }

    private static void copyFile(File source, File target) throws IOException {
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
    }

    /**
     * Rebuilds the archive with fresh entries that carry only their names, then appends
     * driver_name.txt holding the library path with no trailing newline. This path is taken only
     * when no root driver_name.txt exists, so the added entry cannot duplicate a name.
     */
    private static void writeNormalizedZip(ZipFile zip, LinkedHashMap<String, ZipEntry> entries,
            String internalLibrary, File target, long maxExpandedBytes) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(target))) {
            long written = 0;
            for (Map.Entry<String, ZipEntry> item : entries.entrySet()) {
                String name = item.getKey();
                ZipEntry source = item.getValue();
                ZipEntry copy = new ZipEntry(name);
                output.putNextEntry(copy);
                if (!source.isDirectory()) {
                    try (InputStream input = zip.getInputStream(source)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            written += read;
                            // The uncompressed total is counted again while copying, so this pass
                            // has its own limit.
                            if (written > maxExpandedBytes) {
                                throw new IOException("Driver ZIP exceeds the maximum uncompressed size.");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                }
                output.closeEntry();
            }
            output.putNextEntry(new ZipEntry("driver_name.txt"));
            output.write(internalLibrary.getBytes(StandardCharsets.UTF_8));
            output.closeEntry();
        }
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move only when atomic
     * moves are unsupported; other failures propagate, and install's finally deletes the .part
     * file.
     */
    private static void moveIntoPlace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
