package io.github.caldaro.frontend;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DriverPackageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] ARM64 = elf(2, 1, 3, 183);
    private static final byte[] X86 = elf(2, 1, 3, 62);

    static byte[] elf(int elfClass, int data, int type, int machine) {
        byte[] b = new byte[64];
        b[0] = 0x7f; b[1] = 'E'; b[2] = 'L'; b[3] = 'F';
        b[4] = (byte) elfClass; b[5] = (byte) data;
        b[16] = (byte) type; b[17] = (byte) (type >> 8);
        b[18] = (byte) machine; b[19] = (byte) (machine >> 8);
        return b;
    }

    /** Name, content pairs; a "dir/" name takes no content. */
    static byte[] zip(Object... items) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < items.length; i++) {
                String name = (String) items[i];
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    Object content = items[++i];
                    zip.write(content instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : (byte[]) content);
                }
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private File cache;
    private File drivers;

    private String install(byte[] data, String name, long maxZip, long maxExpanded, int maxEntries)
            throws IOException {
        if (cache == null) {
            cache = new File(tmp.getRoot(), "cache");
            drivers = new File(tmp.getRoot(), "drivers");
        }
        return DriverPackage.install(data == null ? null : new ByteArrayInputStream(data), name,
                cache, drivers, maxZip, maxExpanded, maxEntries);
    }

    private String install(byte[] data) throws IOException {
        return install(data, "d.zip", 1 << 20, 1 << 20, 100);
    }

    private void refused(String why, byte[] data) {
        try {
            install(data);
            fail("accepted, expected: " + why);
        } catch (IOException e) {
            assertTrue(why + " / got: " + e.getMessage(), e.getMessage().contains(why));
        }
    }

    @Test
    public void entryPathsMustStayInsideThePackage() {
        for (String path : new String[]{null, "", "/lib/a.so", "lib\\a.so", "c:a.so", "a\u0001.so",
                "a\u007f.so", "a//b.so", "lib//", "/", "../a.so", "lib/../a.so", "./a.so",
                "x".repeat(241)}) {
            assertFalse("unsafe: " + path, DriverPackage.isSafeEntryPath(path));
        }
        for (String path : new String[]{"a.so", "lib/", "lib/a.so", "a..b.so", "x".repeat(240)}) {
            assertTrue("safe: " + path, DriverPackage.isSafeEntryPath(path));
        }
    }

    @Test
    public void elfCheckReadsEachHeaderField() {
        assertTrue(DriverPackage.isArm64SharedLibrary(ARM64, 20));
        assertFalse("short", DriverPackage.isArm64SharedLibrary(ARM64, 19));
        assertFalse("null", DriverPackage.isArm64SharedLibrary(null, 20));
        byte[] magic = ARM64.clone();
        magic[1] = 'e';
        assertFalse("magic", DriverPackage.isArm64SharedLibrary(magic, 64));
        assertFalse("32-bit", DriverPackage.isArm64SharedLibrary(elf(1, 1, 3, 183), 64));
        assertFalse("big-endian", DriverPackage.isArm64SharedLibrary(elf(2, 2, 3, 183), 64));
        assertFalse("executable", DriverPackage.isArm64SharedLibrary(elf(2, 1, 2, 183), 64));
        assertFalse("x86-64", DriverPackage.isArm64SharedLibrary(X86, 64));
        assertFalse("machine high byte", DriverPackage.isArm64SharedLibrary(elf(2, 1, 3, 183 + 256), 64));
    }

    @Test
    public void metadataAndNamesAreRead() {
        assertEquals("nested, first wins", "lib/v1.so", DriverPackage.parseMetaLibraryName(
                "{\"a\":{\"libraryName\":\"lib\\/v\\u0031.so\"},\"libraryName\":\"x.so\"}"));
        assertEquals("a value is no key", "y.so", DriverPackage.parseMetaLibraryName(
                "{\"k\": \"libraryName\", \"libraryName\" : \"y.so\"}"));
        for (String json : new String[]{"{\"libraryName\": 5}", "{\"libraryName\":\"\"}",
                "{\"k\\q\":1,\"libraryName\":\"x.so\"}", "{\"libraryName\":\"x.so", ""}) {
            assertNull(json, DriverPackage.parseMetaLibraryName(json));
        }
        assertEquals("lib/v.so", DriverPackage.parseDriverNameText(" \n lib/v.so  more\n"));
        assertNull(DriverPackage.parseDriverNameText(" \n"));
        assertEquals("My_Driver", DriverPackage.sanitizeStem("My Driver.adpkg.zip"));
        assertEquals("x", DriverPackage.sanitizeStem("__x.ZIP"));
        assertEquals("driver", DriverPackage.sanitizeStem("._-"));
        assertEquals("driver", DriverPackage.sanitizeStem(null));
        assertEquals("trimmed after the cut", "a".repeat(69),
                DriverPackage.sanitizeStem("a".repeat(69) + "-bbbb"));
    }

    @Test
    public void loneVulkanLibraryIsNamedInTheStoredCopy() throws Exception {
        byte[] upload = zip("lib/", "lib/libVULKAN_x.SO", ARM64, "sub/meta.json", "{}",
                "readme.txt", "hi");
        String stem = install(upload, "My Driver.adpkg.zip", 1 << 20, 1 << 20, 100);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(upload);
        assertEquals(String.format("My_Driver-%02x%02x%02x%02x", hash[0], hash[1], hash[2], hash[3]), stem);
        try (ZipFile stored = new ZipFile(new File(drivers, stem + ".zip"))) {
            assertEquals(List.of("lib/", "lib/libVULKAN_x.SO", "sub/meta.json", "readme.txt",
                    "driver_name.txt"), stored.stream().map(ZipEntry::getName).toList());
            assertEquals("lib/libVULKAN_x.SO", new String(stored.getInputStream(
                    stored.getEntry("driver_name.txt")).readAllBytes(), StandardCharsets.UTF_8));
            assertArrayEquals(ARM64, stored.getInputStream(stored.getEntry("lib/libVULKAN_x.SO")).readAllBytes());
        }
    }

    @Test
    public void namedLibraryIsStoredAsUploaded() throws Exception {
        byte[] byMeta = zip("meta.json", "{\"libraryName\":\"lib/a.so\"}", "lib/a.so", ARM64,
                "driver_name.txt", "gone.so");
        byte[] byText = zip("libvulkan_a.so", ARM64, "libvulkan_b.so", ARM64,
                "driver_name.txt", "libvulkan_b.so\n");
        for (byte[] upload : new byte[][]{byMeta, byText}) {
            String stem = install(upload);
            assertArrayEquals(upload, Files.readAllBytes(new File(drivers, stem + ".zip").toPath()));
        }
    }

    @Test
    public void badPackagesAreRefusedAndLeaveNothing() throws Exception {
        refused("Could not open", null);
        refused("empty", new byte[0]);
        refused("Unsafe", zip("../libvulkan.so", ARM64));
        refused("invalid libraryName", zip("meta.json", "{}", "a.so", ARM64));
        refused("invalid libraryName", zip("meta.json", "{\"libraryName\":\"lib/\"}", "lib/"));
        refused("missing from the ZIP", zip("meta.json", "{\"libraryName\":\"b.so\"}", "a.so", ARM64));
        refused("in meta.json is not", zip("meta.json", "{\"libraryName\":\"a.so\"}", "a.so", X86));
        refused("invalid library path", zip("driver_name.txt", " ", "a.so", ARM64));
        refused("missing from the ZIP", zip("driver_name.txt", "b.so", "a.so", ARM64));
        refused("txt is not", zip("driver_name.txt", "a.so", "a.so", X86));
        refused("No Vulkan", zip("libfoo.so", ARM64));
        refused("library: libvulkan.so", zip("libvulkan.so", X86));
        refused("Multiple Vulkan", zip("libvulkan_a.so", ARM64, "libvulkan_b.so", ARM64));
        refused("whitespace", zip("my vulkan.so", ARM64));
        refused("unexpectedly large", zip("meta.json", " ".repeat(64 * 1024 + 1), "a.so", ARM64));
        // ZipOutputStream refuses duplicates: the second name is renamed in the bytes.
        byte[] dup = zip("libvulkan.so", ARM64, "libvulkaX.so", ARM64);
        String text = new String(dup, StandardCharsets.ISO_8859_1).replace("libvulkaX", "libvulkan");
        refused("Duplicate", text.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("upload removed", 0, cache.list().length);
        assertFalse("nothing stored", drivers.exists() && drivers.list().length > 0);
    }

    @Test
    public void sizeAndEntryLimitsHoldAtTheirEdge() throws Exception {
        byte[] upload = zip("lib/", "lib/a.so", ARM64, "driver_name.txt", "lib/a.so");
        long expanded = ARM64.length + 8;
        install(upload, "d", upload.length, expanded, 3);
        String[] why = {"maximum allowed size", "maximum uncompressed size", "too many entries"};
        for (int i = 0; i < 3; i++) {
            try {
                install(upload, "d", upload.length - (i == 0 ? 1 : 0), expanded - (i == 1 ? 1 : 0),
                        3 - (i == 2 ? 1 : 0));
                fail("accepted over the limit: " + why[i]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(why[i]));
            }
        }
    }
}
