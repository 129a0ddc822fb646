/*
 * Tests importing a driver package from the game screen: a picked zip is either copied into
 * drivers/ under its stem plus an eight-hex-digit suffix, or refused with a reason dialog that
 * leaves the folder unchanged. pick keeps the import worker busy on a latch so the screen can be
 * recreated while the import waits, then waits for the result dialog and dismisses it. driver
 * builds a minimal zip with meta.json and a 64-byte ELF header whose machine field is the only
 * difference between the two packages.
 */
package io.github.caldaro.frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** A driver .zip picked from the game's menu: saved under drivers/, or refused with the reason. */
@RunWith(RobolectricTestRunner.class)
public class DriverImportTest {
    /**
     * Holds the built zips; PickedFiles serves files from this folder to the picker.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aValidDriverIsSavedAndAnInvalidOneIsRefusedWithTheReason() throws IOException {
        Host host = new Host();
        // After this, the launcher intent is expected to open GameActivity, as asserted below,
        // rather than the wizard.
        SetupActivityTest.built(host.app);
        // 183 is the ELF machine value for ARM64 and 62 for x86-64, so only the first package may
        // pass the check.
        File valid = driver("turnip.zip", 183);
        File x86 = driver("x86.zip", 62);
        PickedFiles.register(folder.getRoot());
        File[] pick = {valid};
        // The lambda reads pick[0] each time it is called, so replacing the element later switches
        // the picked file.
        host.answer = intent -> new Intent().setData(PickedFiles.file(pick[0]));
        // The game's menu is where the front end calls it.
        assertEquals(GameActivity.class, host.start(SetupActivityTest.launcher(host.app)).getClass());

        AlertDialog dialog = pick(host, false);
        assertEquals("Driver imported", shadowOf(dialog).getTitle().toString());
        File drivers = new File(ImportDiagnostics.base(host.app), "drivers");
        String[] saved = drivers.list();
        assertEquals(1, saved.length);
        // The stem of the picked name, then a dash and eight lowercase hex digits, for example
        // turnip-0a1b2c3d.zip.
        assertTrue(saved[0], saved[0].matches("turnip-[0-9a-f]{8}\\.zip"));
        assertArrayEquals(Files.readAllBytes(valid.toPath()),
                Files.readAllBytes(new File(drivers, saved[0]).toPath()));
        // With that example the message must begin "Saved as turnip-0a1b2c3d.", the saved name
        // with its ".zip" swapped for a period.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(
                "Saved as " + saved[0].replace(".zip", ".")));

        pick[0] = x86;
        dialog = pick(host, true);
        assertEquals("Driver not imported", shadowOf(dialog).getTitle().toString());
        assertEquals("The library named in meta.json is not an ARM64 shared library.",
                shadowOf(dialog).getMessage().toString());
        // The refused import adds nothing next to the earlier driver.
        assertEquals(1, drivers.list().length);
        SetupActivityTest.close(host);
    }

    /**
     * DriverImport.pick from the game, then the picker, the screen turned while the import runs
     * if asked; returns the result dialog, answered.
     */
    private static AlertDialog pick(Host host, boolean turned) {
        // The dialog shown before this import, so the wait below ends only on a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        CountDownLatch importing = new CountDownLatch(1);
        // The worker is read from the private static field by reflection, and a task that waits on
        // the latch is queued on it before the import starts.
        ExecutorService worker = ReflectionHelpers.getStaticField(DriverImport.class, "WORKER");
        worker.execute(() -> {
            try {
                importing.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the worker thread.
                Thread.currentThread().interrupt();
            }
        });
        DriverImport.pick(host.top());
        // Runs the picker round trip; Host answers the picker intent with the chosen file.
        host.settle();
        // Recreating the top activity stands in for a turned screen before the latch is released,
        // so the result dialog must still reach the new activity.
        if (turned) host.stack.peek().recreate();
        importing.countDown();
        // Waits up to 30 seconds for a new dialog whose title starts with "Driver", which covers
        // both the imported and the not-imported titles.
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                        .startsWith("Driver"), 30));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // Closing the dialog must leave the game screen on top.
        assertEquals(GameActivity.class, host.top().getClass());
        return dialog;
    }

    /** A driver package: meta.json naming a library whose ELF header gives this machine. */
    private File driver(String name, int machine) throws IOException {
        // A zero-filled 64-byte ELF64 header: the magic, class, byte order, version, type and
        // machine bytes are set, and the rest stays zero.
        byte[] elf = new byte[64];
        elf[0] = 0x7f;
        elf[1] = 'E';
        elf[2] = 'L';
        elf[3] = 'F';
        elf[4] = 2; // 64-bit
        elf[5] = 1; // little-endian
        elf[6] = 1;
        elf[16] = 3; // shared library
        // Only the low byte of the two-byte machine field is written; 183 and 62 both fit in it.
        elf[18] = (byte) machine;
        File zip = folder.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            // meta.json names the entry written next, so the import checks that entry's header.
            out.write("{\"libraryName\": \"libvulkan_test.so\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("libvulkan_test.so"));
            out.write(elf);
        }
        return zip;
    }
}
