/*
 * Imports one save twice through SaveImportActivity, first from a picked folder via the shortcut's
 * action and then from a picked zip, and checks the result dialog's text each time. An empty
 * folder then has to report its own failure. Host.answer plays the picker, returning PickedFiles
 * URIs for whatever intent the activity starts.
 */
package io.github.caldaro.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A Vita save imported from a picked folder and from a picked .zip; a failed import says why. */
@RunWith(RobolectricTestRunner.class)
public class SaveImportTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPickedFolderAndAPickedZipAreImportedAndTheSaveLineShown() throws IOException {
        Host host = new Host();
        SetupActivityTest.built(host.app);
        // The folder holds two files, sce_sys/param.sfo and SAVEDATA0, so its import reports 2;
        // the zip holds one entry under the same folder name and reports 1.
        File save = folder.newFolder("PCSE00001", "sce_sys");
        Files.write(new File(save, "param.sfo").toPath(), new byte[] {1});
        Files.write(new File(save.getParentFile(), "SAVEDATA0").toPath(), new byte[] {2});
        File zip = folder.newFile("save.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("PCSE00001/SAVEDATA0"));
            out.write(3);
        }
        PickedFiles.register(folder.getRoot());
        // A folder-tree request gets the save folder's tree URI; any other request gets the zip's
        // file URI.
        host.answer = intent -> new Intent().setData(
                Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())
                        ? PickedFiles.tree(save.getParentFile()) : PickedFiles.file(zip));
        String into = "Save imported: imported %d files into fs/ux0/user/00/savedata/DEMO00001";

        // The shortcut's way, then the activity the shortcut opens.
        host.start(new Intent(SetupActivity.ACTION_IMPORT_SAVE)
                .setClassName(host.app, SetupActivity.class.getName()));
        // In the first dialog the positive button picks a folder and the neutral one a zip.
        assertEquals(String.format(into, 2), result(host, AlertDialog.BUTTON_POSITIVE));
        host.start(new Intent(host.app, SaveImportActivity.class));
        assertEquals(String.format(into, 1), result(host, AlertDialog.BUTTON_NEUTRAL));

        // An empty folder fails, and the dialog says why, not the last import's line.
        File empty = folder.newFolder("empty");
        // Every pick now returns the empty folder's tree.
        host.answer = intent -> new Intent().setData(PickedFiles.tree(empty));
        host.start(new Intent(host.app, SaveImportActivity.class));
        assertEquals("No save imported: save-import holds no save files",
                result(host, AlertDialog.BUTTON_POSITIVE));
    }

    /** Picks the folder or the .zip in the first dialog; returns the result's title: message. */
    private static String result(Host host, int button) {
        // Waits, with a limit of 30 passed to runUntil, for a new dialog while SaveImportActivity
        // is still on top; the old dialog is kept to tell the two apart.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(SaveImportActivity.class, host.top().getClass());
        choice.getButton(button).performClick();
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != choice
                && host.top() instanceof SaveImportActivity, 30));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message joined as title: message; the negative button then closes the dialog
        // and the activity finishes, leaving nothing on top.
        String message = shadowOf(result).getTitle() + ": " + shadowOf(result).getMessage();
        result.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(null, host.top());
        return message;
    }
}
