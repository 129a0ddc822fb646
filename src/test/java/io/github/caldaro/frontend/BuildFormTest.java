/*
 * Robolectric tests of the setup wizard's form, driven through a Host whose answer callback plays
 * the document picker: it returns a result intent for the picker requests it recognises and null
 * for any other intent. Picked files build a numbered list, and the tests find that list by its
 * exact text. The firmware test checks both the status message and that nothing was left in
 * setup-work/firmware. click performs a click and then settles the host, so the UI has updated
 * before the next lookup.
 */
package io.github.caldaro.frontend;

import static io.github.caldaro.frontend.Host.find;
import static io.github.caldaro.frontend.SetupActivityTest.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wizard's form: the game's files with a licence, Clear, and the firmware import. */
@RunWith(RobolectricTestRunner.class)
public class BuildFormTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filesAndALicenceForAPkgAreListedAndClearEmptiesThem() throws IOException {
        Host host = new Host();
        // The temporary folder is registered with PickedFiles before any pick is turned into a Uri
        // by PickedFiles.file.
        PickedFiles.register(folder.getRoot());
        // One file is handed out per ACTION_OPEN_DOCUMENT request, in this order; remove would
        // throw if a fourth pick were requested.
        Deque<File> picks = new ArrayDeque<>(List.of(folder.newFile("game.pkg"),
                folder.newFile("work.bin"), folder.newFile("update.zip")));
        host.answer = intent -> Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())
                ? new Intent().setData(PickedFiles.file(picks.remove())) : null;
        Activity wizard = host.start(launcher(host.app));

        click(host, wizard, "Add the game's files…");
        // The second pick, work.bin, is shown as the licence of the package above it.
        click(host, wizard, "Add a licence…");
        assertTrue(find(wizard, "1. game.pkg  (licence: work.bin)") != null);
        // A licence goes with a .pkg only.
        click(host, wizard, "Add the game's files…");
        // Entries are numbered from 1 and joined by a newline; update.zip gets no licence suffix.
        assertTrue(find(wizard, "1. game.pkg  (licence: work.bin)\n2. update.zip") != null);
        assertFalse(find(wizard, "Add a licence…").isEnabled());

        click(host, wizard, "Clear");
        // After Clear the empty placeholder returns, and Clear itself is disabled because there is
        // nothing left to remove.
        assertTrue(find(wizard, "No files chosen yet.") != null);
        assertFalse(find(wizard, "Clear").isEnabled());
    }

    @Test
    public void firmwareFilesWhoseSizeOrSha256IsWrongAreRefused() throws IOException {
        Host host = new Host();
        PickedFiles.register(folder.getRoot());
        // Three bytes fail the size check, so its hash is never the reason shown.
        File small = folder.newFile("PSVUPDAT.PUP");
        Files.write(small.toPath(), new byte[] {1, 2, 3});
        // The size of PSP2UPDAT.PUP, all zeros (sparse: no disk).
        File zeros = folder.newFile("PSP2UPDAT.PUP");
        try (RandomAccessFile file = new RandomAccessFile(zeros, "rw")) {
            // With the right size, only the SHA-256 check can refuse this file.
            file.setLength(56768512);
        }
        host.answer = intent -> {
            // Only the multi-select request is answered; both files travel in one ClipData, the
            // first through newRawUri with an empty label.
            if (!intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) return null;
            Intent picked = new Intent();
            picked.setClipData(ClipData.newRawUri("", PickedFiles.file(small)));
            picked.getClipData().addItem(new ClipData.Item(PickedFiles.file(zeros)));
            return picked;
        };
        Activity wizard = host.start(launcher(host.app));

        click(host, wizard, "Add firmware files…");
        // Each refused file gets its own line naming the check that failed, followed by the
        // download fallback.
        String status = "PSVUPDAT.PUP isn't PSVUPDAT.PUP or PSP2UPDAT.PUP of firmware 3.74 "
                + "(its size).\nPSP2UPDAT.PUP isn't PSVUPDAT.PUP or PSP2UPDAT.PUP of firmware "
                + "3.74 (its SHA-256).\nThe firmware will be downloaded from Sony.";
        // Polled with runUntil rather than a single settle; the test fails if the status never
        // appears within the limit of 30.
        assertTrue(host.runUntil(() -> find(wizard, status) != null, 30));
        // list() returns null when the path is not a directory, so the folder must exist and also
        // be empty for this to pass.
        assertEquals(0, new File(host.app.getFilesDir(), "setup-work/firmware").list().length);
    }

    /**
     * performClick returns true only when a click listener ran; the label is the failure message.
     * Settling afterwards lets posted work finish before the next find.
     */
    private static void click(Host host, Activity activity, String label) {
        assertTrue(label, find(activity, label).performClick());
        host.settle();
    }
}
