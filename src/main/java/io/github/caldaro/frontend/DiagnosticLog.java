/*
 * Reads the final part of a text file as UTF-8 and returns it line by line, replacing each line
 * that mentions zrif, license or licence key, or rif key (case-insensitive) with a placeholder.
 */
package io.github.caldaro.frontend;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

final class DiagnosticLog {
    private static final Pattern KEY_LINE = Pattern.compile(
            ".*(zrif|license.?key|licence.?key|rif.?key).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static String tail(File file, int bytes) throws IOException {
        if (bytes <= 0) {
            throw new IllegalArgumentException("limit must be positive");
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long length = input.length();
            long start = Math.max(0, length - bytes);
            // When the window starts mid-file, the byte just before it shows whether the window
            // begins on a line boundary; the partial first line is dropped only if that byte is
            // not a newline.
            boolean dropPartialFirstLine = start > 0;
            if (dropPartialFirstLine) {
                input.seek(start - 1);
                dropPartialFirstLine = input.read() != '\n';
            }
            input.seek(start);
            // length - start equals min(length, bytes), so the int cast cannot overflow.
            byte[] data = new byte[(int) (length - start)];
            input.readFully(data);
            String text = new String(data, StandardCharsets.UTF_8);
            if (dropPartialFirstLine) {
                int newline = text.indexOf('\n');
                text = newline >= 0 ? text.substring(newline + 1) : "";
            }
            StringBuilder out = new StringBuilder();
            for (String line : text.split("\n")) {
                out.append(KEY_LINE.matcher(line).matches() ? "[key line omitted]" : line).append('\n');
            }
            return out.toString();
        }
    }
}
