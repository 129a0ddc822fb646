package io.github.caldaro.frontend;

import static io.github.caldaro.frontend.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Front-end steps as the wizard starts them: content:// files in, exit code and effects out. */
@RunWith(RobolectricTestRunner.class)
public class FrontendStepTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Host and fresh folders.
     */
    private final Host host = new Host();
    private final File dir = host.app.getExternalFilesDir(null);
    /**
     * Files the user picks live here; PickedFiles is pointed at it before any URI is made.
     */
    private final File picked = new File(host.app.getCacheDir(), "user");

    @Test
    public void pickedAddonIsCopiedInstalledAndItsExitCodeComesBack() throws Exception {
        // A built game: installed and with its native code.
        write(new File(dir, "fs/ux0/app/DEMO00001/eboot.bin"), "eboot");
        write(new File(dir, "ssd_aot_main.so"), "so");
        // Each entry holds its own name, so reading data.bin back must give "DLC1/data.bin".
        File addon = zip(new File(picked, "dlc.zip"), "DLC1/sce_sys/param.sfo", "DLC1/data.bin");
        PickedFiles.register(picked);
        // Host calls this only for intents outside the app's package, such as the picker, and
        // every such call returns the zip.
        host.answer = pick -> new Intent().setData(PickedFiles.file(addon));

        host.start(new Intent(SetupActivity.ACTION_ADD_ADDON)
                .setClassName(host.app, SetupActivity.class.getName()));
        // The step ends on BuildActivity; up to 10 seconds are allowed.
        assertTrue(host.runUntil(() -> host.top() instanceof BuildActivity, 10));

        // The zip's top folder DLC1 is kept below the title's addcont folder.
        assertEquals("DLC1/data.bin", new String(Files.readAllBytes(
                new File(dir, "fs/ux0/addcont/DEMO00001/DLC1/data.bin").toPath()),
                StandardCharsets.UTF_8));
        assertNotNull(find(host.top().getWindow().getDecorView(),
                "Installed: dlc.zip. The game is built."));
    }

    /**
     * Used with find, so it matches "failed:" anywhere in a view's text.
     */
    private static final Pattern FAILED = Pattern.compile("failed:");

    @Test
    public void failedStepsReasonIsTheWizardsError() throws Exception {
        File pkg = new File(picked, "game.pkg");
        write(pkg, "pkg");
        PickedFiles.register(picked);
        // Writes the "build" preferences as a wizard stopped at step 3 would leave them, with one
        // part given by URI and name; commit writes synchronously, so the activity sees it when it
        // starts.
        host.app.getSharedPreferences("build", 0).edit().putInt("step", 3)
                .putString("parts", new JSONArray().put(new JSONObject()
                        .put("uri", PickedFiles.file(pkg).toString()).put("name", "game.pkg"))
                        .toString()).commit();
        host.start(new Intent(Intent.ACTION_MAIN)
                .setClassName(host.app, SetupActivity.class.getName()));
        // The wizard's window is kept so it can be searched again after the retry starts the
        // build.
        View screen = host.top().getWindow().getDecorView();

        // Retrying from the saved state runs the step on the pkg alone, with no licence file
        // beside it.
        find(screen, "Try again").performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof BuildActivity
                && find(screen, FAILED) != null, 10));

        // The reason names the package and what it lacks.
        assertTrue(((TextView) find(screen, FAILED)).getText().toString()
                .contains("game.pkg needs its licence (work.bin or .rif)"));
        assertEquals(View.VISIBLE, find(screen, "Try again").getVisibility());
        assertEquals(View.VISIBLE, find(screen, "Start over").getVisibility());
    }

    private static void write(File file, String text) throws IOException {
        // The mkdirs result is ignored because the folder may already exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A zip whose entries hold their own names. */
    private static File zip(File file, String... names) throws IOException {
        // The mkdirs result is ignored because the folder may already exist.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
