/*
 * Tests the diagnostic report end to end, from the setup wizard's buttons through the content
 * provider that serves the shared copy. The first test records an import note and a build log that
 * holds a key line. It views the report in a dialog, adds a game log, then shares the report and
 * reads the shared copy back through the ContentResolver, expecting the key line replaced in both
 * places. It then turns the report folder into a plain file so the next write fails, and expects a
 * message instead of a started activity. The second test checks that the provider opens only
 * existing report files inside its folder, and only for reading.
 */
package io.github.caldaro.frontend;

import static io.github.caldaro.frontend.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Recorded before any button is pressed, so both the dialog and the shared file must contain
     * this text verbatim.
     */
    private static final String NOTE = "Driver import failed: not a driver package";

    @Test
    public void viewAndShareTheReportFromTheWizard() throws Exception {
        Host host = new Host();
        // Started as the launcher would start it, so the wizard shows the diagnostic buttons that
        // click() finds by their label.
        Activity wizard = host.start(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, SetupActivity.class.getName()));
        ImportDiagnostics.note(host.app, NOTE);
        // The log is written after the wizard is up, so the report must read it when a button is
        // pressed, not when the wizard starts.
        try (FileWriter log = new FileWriter(BuildService.logFile(host.app))) {
            // The middle line carries a key value that must not appear in the dialog or in the
            // shared report, while the lines around it stay.
            log.write("$ setup --install-game\nzRIF: KO5ifR1dQ+eHBlOcJ2rvCnzg\ninstalled\n");
        }

        click(wizard, "View diagnostic report");
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.contains(NOTE) && shown.contains("installed"));
        // No game log exists yet, so its section must say so; the game log is only written after
        // this dialog is closed.
        assertTrue(shown, shown.contains("vita3k.log ==\n(not there)"));
        assertFalse(shown, shown.contains("KO5if"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        File game = new File(ImportDiagnostics.base(host.app), "demo/vita3k.log");
        // mkdirs returns false if the folder already exists, so this also proves that nothing
        // earlier made a game log folder.
        assertTrue(game.getParentFile().mkdirs());
        Files.write(game.toPath(), "game started\n".getBytes(StandardCharsets.UTF_8));

        click(wizard, "Share diagnostic report");
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("io.github.caldaro.frontend.diagnostics", uri.getAuthority());
        assertEquals(uri, chooser.getClipData().getItemAt(0).getUri());

        ContentResolver resolver = host.app.getContentResolver();
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            // The provider answers one row whose display name equals the file name at the end of
            // the URI.
            assertTrue(row.moveToFirst());
            assertEquals(uri.getLastPathSegment(), row.getString(
                    row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        String report;
        try (InputStream in = resolver.openInputStream(uri)) {
            report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(report, report.contains(NOTE) && report.contains("game started"));
        // In the shared file the key line becomes a marker and the line after it is kept.
        assertTrue(report, report.contains("[key line omitted]\ninstalled"));
        assertFalse(report, report.contains("KO5if"));

        // A report that can't be written is told, not thrown.
        File reports = ImportDiagnostics.reportDirectory(host.app);
        // Deleting the report and its folder, then creating a plain file under the folder's name,
        // makes the next report write fail; each of the three calls must succeed or the test stops
        // here.
        assertTrue(new File(reports, uri.getLastPathSegment()).delete() && reports.delete()
                && reports.createNewFile());
        click(wizard, "Share diagnostic report");
        // No chooser may start; the failure is reported in a dialog instead.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("The report couldn't be shared"));
    }

    @Test
    public void providerServesOnlyReportFiles() throws Exception {
        Host host = new Host();
        File reports = ImportDiagnostics.reportDirectory(host.app);
        // A real report is created so there is one name the provider must accept.
        String name = DiagnosticStore.create(reports, "report").getName();
        // A report-named link in the folder that leads outside it.
        String linked = "report-11111111-2222-3333-4444-555555555555.txt";
        File outside = new File(host.app.getFilesDir(), "secret.txt");
        assertTrue(outside.createNewFile());
        // The link's name has the report form but leads to a file outside the folder, so only
        // following the link shows it must be refused.
        Files.createSymbolicLink(new File(reports, linked).toPath(), outside.toPath());
        String root = "content://io.github.caldaro.frontend.diagnostics/";
        Uri good = Uri.parse(root + name);
        ContentResolver resolver = host.app.getContentResolver();
        resolver.openFileDescriptor(good, "r").close();
        try (Cursor row = resolver.query(good, null, null, null, null)) {
            assertEquals(1, row.getCount());
        }

        // Each URI is refused for its own reason: a name not in report form, a report name with no
        // file, the outside link, a nested path, and a parent step written plainly or
        // percent-encoded.
        Uri[] refused = {Uri.parse(root + "notes.txt"),
                Uri.parse(root + "report-00000000-0000-0000-0000-000000000000.txt"),
                Uri.parse(root + linked), Uri.parse(root + "x/" + name),
                Uri.parse(root + "../" + name), Uri.parse(root + "..%2Freports%2F" + name)};
        for (Uri uri : refused) {
            try (Cursor row = resolver.query(uri, null, null, null, null)) {
                // A refused URI still yields a cursor, but with no rows.
                assertEquals(uri.toString(), 0, row.getCount());
            }
            refuse(resolver, uri, "r");
        }
        // Even the real report opens only in plain "r" mode; write, read-write and "rt" are
        // refused.
        for (String mode : new String[] {"w", "rw", "rt"}) {
            refuse(resolver, good, mode);
        }
    }

    /**
     * Passes only when openFileDescriptor throws FileNotFoundException; if the open succeeds, the
     * descriptor is closed and the test fails, and other exceptions propagate.
     */
    private static void refuse(ContentResolver resolver, Uri uri, String mode)
            throws Exception {
        try {
            resolver.openFileDescriptor(uri, mode).close();
            fail(uri + " opened with " + mode);
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Fails when no view shows exactly this label, or when performClick returns false because no
     * click listener ran.
     */
    private static void click(Activity activity, String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        assertTrue(label, button != null && button.performClick());
    }

}
