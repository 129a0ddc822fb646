/*
 * Tests run the wizard in a Host from the launcher, through picking a zip and building, to the
 * Play button; then a failed check and its retry; then BuildService runs whose report lines fill
 * the shared BuildService.state. That state is static, so freshProcess clears it before each test,
 * and the test takes its lock when clearing it and when polling running. click and run settle the
 * host before anything is checked.
 */
package io.github.caldaro.frontend;

import static io.github.caldaro.frontend.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The setup wizard's run from Build to Play, its failure path, and BuildService's reports. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * Holds the zip, game and work folders; the rule deletes it after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** BuildService's state lives as long as the process; each test starts as a new process. */
    @Before
    public void freshProcess() {
        // Cleared under the state's lock, since lines and an error left by an earlier test would
        // otherwise show up in this one.
        synchronized (BuildService.state) {
            BuildService.state.lines.clear();
            BuildService.state.error = null;
        }
    }

    /** A picked file over 16 MiB reaches the front end through a link, as real dumps do. */
    @Test
    public void buildRunsFromTheGamesFilesToPlay() throws Exception {
        Host host = new Host();
        File zip = folder.newFile("demo.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Stored uncompressed so the zeros keep the file above 16 MiB: 20 << 20 is 20971520
            // bytes, against 16 << 20, which is 16777216.
            out.setLevel(Deflater.NO_COMPRESSION);
            for (String name : new String[] {"DEMO00001/eboot.bin", "DEMO00001/sce_sys/param.sfo"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("made for the test: " + name).getBytes(StandardCharsets.UTF_8));
            }
            out.putNextEntry(new ZipEntry("DEMO00001/data.bin"));
            out.write(new byte[20 << 20]);
        }
        assertTrue(zip.length() > 16 << 20);
        // Registers the temp folder, whose files PickedFiles.file then turns into the data of a
        // picker answer.
        PickedFiles.register(folder.getRoot());
        // Every open-document request is answered with the zip; other intents get null.
        host.answer = intent -> Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())
                ? new Intent().setData(PickedFiles.file(zip)) : null;
        Activity wizard = launch(host);
        assertEquals(BuildActivity.class, wizard.getClass());

        click(host, "Add the game's files…");
        // The picked file is listed by name, numbered from 1.
        assertTrue(find(wizard, "1. demo.zip") != null);
        click(host, "Build");
        // The build is polled for up to 300.
        assertTrue(host.runUntil(() -> find(host.top(), "The game is built.") != null, 300));
        assertEquals(View.VISIBLE, find(host.top(), "Play").getVisibility());
    }

    @Test
    public void aFailedCheckShowsItsReasonAndTryAgainRunsItAgain() throws Exception {
        Host host = new Host();
        // A setup left at the check step (4) with no game installed, as after a lost install.
        host.app.getSharedPreferences("build", 0).edit().putInt("step", 4).commit();
        Activity wizard = launch(host);
        // The check fails without any click; Try again becoming visible marks its end.
        assertTrue(host.runUntil(
                () -> find(wizard, "Try again").getVisibility() == View.VISIBLE, 60));
        File app = new File(BuildActivity.gameDir(host.app), "fs/ux0/app");
        // The reason names the game folder's fs/ux0/app as holding no eboot.bin.
        assertTrue(find(wizard, "no installed title has an eboot.bin in " + app) != null);
        assertEquals(View.VISIBLE, find(wizard, "Start over").getVisibility());
        assertTrue(find(wizard, "Checking the game's version: stopped") != null);

        // Installing one title's eboot.bin lets the same check pass on retry.
        File eboot = new File(app, "DEMO00001/eboot.bin");
        eboot.getParentFile().mkdirs();
        Files.write(eboot.toPath(), new byte[] {1});
        click(host, "Try again");
        assertTrue(host.runUntil(() -> find(host.top(), "The game is built.") != null, 300));
        // The shared lines include the check's finding for DEMO00001.
        assertTrue(String.join("\n", BuildService.state.lines)
                .contains("DEMO00001: eboot.bin found"));
    }

    @Test
    public void buildServiceReadsTheScriptsReports() throws Exception {
        Host host = new Host();
        File game = folder.newFolder("game");
        File work = folder.newFolder("work");

        // "@ step", then "@ error" and the exit code.
        run(host, "check", game.getPath());
        assertEquals("Checking the installed titles", BuildService.state.step);
        assertEquals("no installed title has an eboot.bin in " + game + "/fs/ux0/app",
                BuildService.state.error);
        assertEquals(1, BuildService.state.exitCode);

        // "@ progress DONE TOTAL UNIT".
        run(host, "firmware", work.getPath());
        // Both counts are 2, and the step text gains "2 of 2" and the unit.
        assertEquals("Getting the firmware files: 2 of 2 firmware files", BuildService.state.step);
        assertEquals(2, BuildService.state.progressDone);
        assertEquals(2, BuildService.state.progressTotal);
        assertNull(BuildService.state.error);
        assertEquals(0, BuildService.state.exitCode);

        // "@ progress DONE TOTAL", no unit.
        File title = new File(game, "fs/ux0/app/DEMO00001");
        title.mkdirs();
        Files.write(new File(title, "eboot.bin").toPath(), new byte[] {1});
        run(host, "check", game.getPath());
        // With one title and no unit given, the text ends in "1 of 1 items".
        assertEquals("Checking the installed titles: 1 of 1 items", BuildService.state.step);

        // Bare "DONE/TOTAL" counts.
        File dumps = new File(game, "demo/elfdumps/DEMO00001");
        dumps.mkdirs();
        Files.write(new File(dumps, "DEMO00001_eboot.elf").toPath(), new byte[] {2});
        // The build takes the game folder, the work folder, BuildTools' toolchain folder and a
        // stamp.
        run(host, "build", game.getPath(), work.getPath(),
                BuildTools.toolchain(host.app).getPath(), "--stamp", "7-test");
        // The bare count shows up as "1 of 1 files", with both counts at 1.
        assertEquals("Building the native code of DEMO00001: 1 of 1 files",
                BuildService.state.step);
        assertEquals(1, BuildService.state.progressDone);
        assertEquals(1, BuildService.state.progressTotal);
        assertEquals(0, BuildService.state.exitCode);
    }

    /** Opens the app as the launcher does; before setup it hands over to the wizard. */
    private static Activity launch(Host host) {
        // An explicit MAIN/LAUNCHER intent for SetupActivity, built the same way as
        // SetupActivityTest.launcher.
        return host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, SetupActivity.class.getName()));
    }

    /** Starts BuildService with a command line, as the wizard does, and waits for its end. */
    private static void run(Host host, String... args) {
        // args goes as a String array extra, beside a title.
        host.app.startForegroundService(new Intent(host.app, BuildService.class)
                .putExtra("args", args).putExtra("title", "Testing"));
        host.settle();
        // Polls running under the state's lock, for up to 60, until the service has stopped.
        assertTrue(host.runUntil(() -> {
            synchronized (BuildService.state) {
                return !BuildService.state.running;
            }
        }, 60));
    }

    private static void click(Host host, String label) {
        View button = find(host.top(), label);
        // The label must name an enabled view on the top activity; settle then lets the click's
        // effects run.
        assertTrue(label, button != null && button.isEnabled());
        button.performClick();
        host.settle();
    }

}
