/*
 * Tests DiagnosticStore, which writes report files into a folder, resolves a requested name back
 * to a report only inside that folder, and filters query columns. Tests DiagnosticLog.tail, which
 * returns the end of a log cut to whole lines, with key lines replaced by a placeholder.
 */
package io.github.caldaro.frontend;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagnosticRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsAreCreatedAndServedOnlyFromTheirFolder() throws Exception {
        File dir = new File(tmp.getRoot(), "reports/new");
        // The reports/new folder does not exist yet, so create makes it; each call gives a
        // distinct file holding the text as UTF-8.
        File first = DiagnosticStore.create(dir, "r\u00e9sum\u00e9\n");
        File second = DiagnosticStore.create(dir, "two");
        assertNotEquals(first, second);
        assertEquals("r\u00e9sum\u00e9\n", Files.readString(first.toPath(), StandardCharsets.UTF_8));
        // A folder written with ".." still resolves to the report's canonical file.
        assertEquals(first.getCanonicalFile(),
                DiagnosticStore.resolve(new File(dir, "../new"), first.getName()));

        File linkedDir = new File(tmp.getRoot(), "linked");
        // A symlinked folder is accepted because its canonical path is the report folder.
        Files.createSymbolicLink(linkedDir.toPath(), dir.toPath());
        assertEquals("linked folder", first.getCanonicalFile(),
                DiagnosticStore.resolve(linkedDir, first.getName()));

        String valid = "report-0123abcd-0000-4000-8000-00000000000%s.txt";
        File outside = tmp.newFile("elsewhere.txt");
        Files.createSymbolicLink(new File(dir, String.format(valid, "1")).toPath(), outside.toPath());
        new File(dir, String.format(valid, "2")).mkdir();
        // Wrong shapes, a suffix, a path with "..", a symlink leading outside, a directory and a
        // missing file are all refused with FileNotFoundException.
        for (String name : new String[]{null, "report.txt", String.format(valid, "A"),
                first.getName() + ".bak", "../new/" + first.getName(),
                String.format(valid, "1"), String.format(valid, "2"), String.format(valid, "3")}) {
            assertThrows("refused: " + name, FileNotFoundException.class,
                    () -> DiagnosticStore.resolve(dir, name));
        }
        File blocked = tmp.newFile("blocked");
        // A parent path that is a plain file makes create fail with IOException.
        assertThrows(IOException.class, () -> DiagnosticStore.create(new File(blocked, "sub"), "x"));
    }

    @Test
    public void onlyNameAndSizeColumnsAreServed() {
        // A null projection gives both columns. Otherwise unknown columns are dropped, while order
        // and duplicates are kept.
        assertArrayEquals(new String[]{"_display_name", "_size"}, DiagnosticStore.columns(null));
        assertArrayEquals(new String[]{"_size", "_display_name", "_size"},
                DiagnosticStore.columns(new String[]{"_size", "_data", "_display_name", "_size"}));
    }

    @Test
    public void tailKeepsWholeLinesAndHidesKeys() throws Exception {
        String end = "beta\nmy rifkey\ngamma\n";
        File log = tmp.newFile("log.txt");
        Files.writeString(log.toPath(), "alpha\nLICENCE KEY 12\nzRIF: abc\n" + end);
        // Three lines are masked, so the placeholder replaces each key line in place.
        assertEquals("alpha\n[key line omitted]\n[key line omitted]\nbeta\n[key line omitted]\ngamma\n",
                DiagnosticLog.tail(log, 1000));
        // The limit counts characters from the end; a cut landing on a line start keeps that line.
        assertEquals("on a line start", "beta\n[key line omitted]\ngamma\n",
                DiagnosticLog.tail(log, end.length()));
        // One character fewer starts mid-line, so that partial line is dropped.
        assertEquals("partial first line dropped", "[key line omitted]\ngamma\n",
                DiagnosticLog.tail(log, end.length() - 1));
        // The last 3 characters hold no whole line, leaving nothing after trimming; a limit of 0
        // is refused.
        assertEquals("no whole line", "", DiagnosticLog.tail(log, 3).trim());
        assertThrows(IllegalArgumentException.class, () -> DiagnosticLog.tail(log, 0));
    }
}
