/*
 * Tests drive SetupActivity through a Host: launcher and shortcut intents are started, and route
 * records which activity ends up on top. A shadowed GL renderer makes the launch offer a GPU
 * driver, whose download is served from a loopback HTTP server, and the build-tools intents run
 * commands whose log file is then parsed. built writes the files that mark the game as installed
 * and built. close finishes activities until none is left, so every route starts from an empty
 * task.
 */
package io.github.caldaro.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.opengl.GLES20;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's routing, its shortcuts, the GPU driver offer and the build tools test. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Test
    public void launchAndShortcutsGoWhereTheGameBeingBuiltSays() throws IOException {
        Host host = new Host();
        List<Intent> pickers = new ArrayList<>();
        // Records every open-document intent handed to the answer and returns null, so the size of
        // pickers tells how many routes asked for a file.
        host.answer = intent -> {
            if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) pickers.add(intent);
            return null;
        };
        // The game files and the stamp from BuildActivity.stamp are in place before the first
        // launch, which then goes straight to GameActivity.
        built(host.app);
        assertEquals(GameActivity.class, route(host, launcher(host.app)));
        // Launching published exactly two dynamic shortcuts; the lookups below find them by short
        // label.
        assertEquals(2, host.app.getSystemService(ShortcutManager.class)
                .getDynamicShortcuts().size());
        Intent addon = shortcut(host, "Add an add-on");
        Intent save = shortcut(host, "Import a Vita save");
        // The save shortcut is routed first, then the add-on one; together they asked for one
        // document picker, which is checked below.
        assertEquals(SaveImportActivity.class, route(host, save));
        assertEquals(BuildActivity.class, route(host, addon));
        assertEquals(1, pickers.size());

        // Not built (no native code): both open the wizard, and no picker.
        new File(BuildActivity.gameDir(host.app), "ssd_aot_DEMO00001.so").delete();
        // With the .so deleted, the save shortcut lands on the wizard instead of on
        // SaveImportActivity.
        assertEquals(BuildActivity.class, route(host, save));
        assertEquals(BuildActivity.class, route(host, addon));
        // The count is still one, so neither route asked for a file this time.
        assertEquals(1, pickers.size());
    }

    /** The GL renderer of an Adreno 740, where EGL gives none under Robolectric. */
    @Implements(GLES20.class)
    public static class Adreno740 {
        @Implementation
        protected static String glGetString(int name) {
            // Only GL_RENDERER gets a string; every other query returns null.
            return name == GLES20.GL_RENDERER ? "Adreno (TM) 740" : null;
        }
    }

    /**
     * The only body the server sends, whatever the path; its length of 27 bytes is what the
     * failure message must report.
     */
    private static final byte[] NOT_THE_DRIVER =
            "<html>not the driver</html>".getBytes(StandardCharsets.UTF_8);
    /**
     * System property holding the server's port; once it is set, it also marks that the stream
     * handler factory is already installed in this JVM.
     */
    private static final String SITE = "test.driver.site.port";

    @Test
    @Config(shadows = Adreno740.class)
    public void driverOfferRefusesAWrongDownloadAndRemembersDontAskAgain() throws IOException {
        // The driver's site is played on this machine: every https URL is routed to it.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request, on any path, gets status 200 with the HTML bytes and a matching length.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, NOT_THE_DRIVER.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(NOT_THE_DRIVER);
            }
        });
        server.start();
        try {
            // The factory can be set once per JVM; the port is read at each connection.
            if (System.getProperty(SITE) == null) {
                // URL.setURLStreamHandlerFactory throws if it is called a second time in one JVM,
                // hence the property check; returning null for other protocols keeps their default
                // handlers.
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null
                        : new URLStreamHandler() {
                            @Override protected URLConnection openConnection(URL url)
                                    throws IOException {
                                // Keeps the path and query of the https URL and sends the request
                                // over plain http to the loopback port read at connection time, so
                                // the same factory reaches a later run's server.
                                return new URL("http", "127.0.0.1", Integer.getInteger(SITE),
                                        url.getFile()).openConnection();
                            }
                        });
            }
            // Set on every run after the factory check, so the new server's port replaces any
            // earlier one.
            System.setProperty(SITE, String.valueOf(server.getAddress().getPort()));
            Host host = new Host();
            built(host.app);

            AlertDialog offer = offer(host);
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits, up to 20 by runUntil's limit, for a dialog other than the offer whose message
            // reports the failure.
            assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer
                    && message().startsWith("The download failed"), 20));
            // The download is refused by its content: 27 bytes of HTML instead of the driver.
            assertTrue(message(), message().startsWith("The download failed: the file is not "
                    + "the expected one (" + NOT_THE_DRIVER.length + " bytes)"));
            // Dismissing the failure dialog still lets the game start.
            play(host, ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

            // A failed download and "Not now" ask again; "Don't ask again" is kept.
            play(host, offer(host), AlertDialog.BUTTON_NEUTRAL);
            // The offer showed again after the neutral answer; after the negative one, the next
            // launch goes straight to GameActivity with no dialog.
            play(host, offer(host), AlertDialog.BUTTON_NEGATIVE);
            assertEquals(GameActivity.class, route(host, launcher(host.app)));
        } finally {
            // Stops the server at once; the handler factory stays installed for the rest of the
            // JVM.
            server.stop(0);
        }
    }

    @Test
    public void buildToolsTestRunsAPythonCommandLineLogsItAndFinishes() throws IOException {
        Host host = new Host();
        // The "buildtools" extra picks the command, here python, with "-c print(6*7)" as its
        // argument string.
        host.start(new Intent(host.app, SetupActivity.class)
                .putExtra("buildtools", "python").putExtra("args", "-c print(6*7)"));
        // The run is over once nothing is on top; it is given up to 30.
        assertTrue(host.runUntil(() -> host.top() == null, 30));

        List<String> lines = Files.readAllLines(
                new File(host.app.getExternalFilesDir(null), "buildtools-test.log").toPath());
        List<String> texts = new ArrayList<>();
        for (String line : lines) {
            // Each log line is optional spaces, a number with one decimal, a space, then text; for
            // "  1.2 42" the prefix is stripped, leaving "42".
            assertTrue(line, line.matches(" *\\d+\\.\\d .*"));
            texts.add(line.replaceFirst(" *\\d+\\.\\d ", ""));
        }
        // The first line echoes the command line after "== ".
        assertEquals("== python -c print(6*7)", texts.get(0));
        // The last two lines are the program's output (6*7 = 42) and its exit code.
        assertEquals(List.of("42", "exit 0"), texts.subList(texts.size() - 2, texts.size()));
    }

    @Test
    public void buildToolsSelfTestBuildsALibraryWithZigAndLoadsIt() throws IOException {
        Host host = new Host();
        host.start(new Intent(host.app, SetupActivity.class).putExtra("buildtools", "selftest"));
        assertTrue(host.runUntil(() -> host.top() == null, 60));

        String log = new String(Files.readAllBytes(new File(host.app.getExternalFilesDir(null),
                "buildtools-test.log").toPath()), StandardCharsets.UTF_8);
        // Thumb's "bx lr" disassembled, zig's version, the library built, loaded, and exit 0.
        for (String line : new String[] {" capstone \\S+ \\['bx'\\] yaml \\S+", " zig \\S.*",
                " zig cc 0 .*", " loaded \\S+/libselftest.so into the app", " exit 0"}) {
            // (?s) lets .* cross newlines, so each expected text must fill a whole line after the
            // numeric prefix, with a newline on both sides.
            assertTrue(line + " in " + log, log.matches("(?s).*\\n *\\d+\\.\\d" + line + "\\n.*"));
        }
    }

    /** Launches the app; the driver offer shows over it. */
    private static AlertDialog offer(Host host) {
        // With the game built and the renderer shadowed, the launch leaves SetupActivity on top
        // with a dialog showing.
        assertEquals(SetupActivity.class, host.start(launcher(host.app)).getClass());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("GPU driver", shadowOf(offer).getTitle().toString());
        return offer;
    }

    /** Answers the dialog; the game starts. */
    private static void play(Host host, AlertDialog dialog, int button) {
        // Whatever the answer, the game must be on top once the host settles; close then clears
        // the task for the next launch.
        dialog.getButton(button).performClick();
        host.settle();
        assertEquals(GameActivity.class, host.top().getClass());
        close(host);
    }

    private static String message() {
        // Reads the latest dialog, so its result changes once a new dialog shows.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The intent of the published shortcut with this label. */
    private static Intent shortcut(Host host, String label) {
        for (ShortcutInfo shortcut : host.app.getSystemService(ShortcutManager.class)
                .getDynamicShortcuts()) {
            // The first shortcut with that short label wins; a missing one fails the test.
            if (shortcut.getShortLabel().toString().equals(label)) return shortcut.getIntent();
        }
        throw new AssertionError("no shortcut " + label);
    }

    /** Starts the intent as the launcher does and returns what shows, then closes it all. */
    static Class<?> route(Host host, Intent intent) {
        // Takes the class before close finishes the activity, so no route leaves an activity
        // behind.
        Class<?> shown = host.start(intent).getClass();
        close(host);
        return shown;
    }

    static void close(Host host) {
        // Reads top again after each settle, since finishing one activity may reveal another
        // beneath it.
        while (host.top() != null) {
            host.top().finish();
            host.settle();
        }
    }

    /**
     * An explicit MAIN/LAUNCHER intent for SetupActivity, as a home screen sends.
     */
    static Intent launcher(Context context) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, SetupActivity.class.getName());
    }

    /** The game as the setup leaves it: installed, its native code built, this build's stamp. */
    static void built(Context context) throws IOException {
        // Writes into the folder that BuildActivity.gameDir names for this context.
        File dir = BuildActivity.gameDir(context);
        File eboot = new File(dir, "fs/ux0/app/DEMO00001/eboot.bin");
        eboot.getParentFile().mkdirs();
        Files.write(eboot.toPath(), new byte[] {1});
        // The first test deletes this .so again to undo the built state.
        Files.write(new File(dir, "ssd_aot_DEMO00001.so").toPath(), new byte[] {1});
        // The stamp is the one BuildActivity.stamp gives for this context.
        Files.write(new File(dir, "android-build.json").toPath(), ("{\"stamp\": \""
                + BuildActivity.stamp(context) + "\"}").getBytes(StandardCharsets.UTF_8));
    }

}
