/*
 * Drives DiagnosticLog against files in a temporary folder. The first test writes a plain entry, a
 * multi-line entry and an oversized entry through the three write methods, closes the log and
 * reads the file back line by line. The second test fills the file to just under 4 MiB and seeds
 * three archives. It then checks that one new entry shifts each archive down a place and drops the
 * oldest before the entry is written.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DiagnosticLog;

/**
 * The diagnostic journal that the attach opens in the app's files (belleto-diagnostic.log):
 * entries written in batches under one timestamp each, long entries cut, and the file rotated
 * into three archives near 4 MiB.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the whole file as UTF-8 so that tests can check its tail or search it.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void entriesReachTheFileOneTimestampEach() throws IOException {
        File file = new File(folder.getRoot(), "belleto-diagnostic.log");
        DiagnosticLog log = new DiagnosticLog(file);
        log.log("TX start K1ABC");
        // A CRLF inside an entry splits it across lines. The continuation comes back indented by
        // two spaces, without a timestamp of its own.
        log.append("Decode failed:\r\nline two");
        // 20 000 characters is more than the 16 384 that are kept, so append2 must cut the entry
        // and add a note giving the original length.
        char[] huge = new char[20_000];
        Arrays.fill(huge, 'x');
        log.append2(new String(huge));
        log.close();
        // After close nothing more is written.
        log.log("after close");

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Five lines: the first entry, the two halves of the split entry, the cut run of x
        // characters, and the truncation note.
        assertEquals(5, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z TX start K1ABC"));
        assertTrue(lines.get(1).endsWith("Z Decode failed:"));
        assertEquals("  line two", lines.get(2));
        // Measuring from the first x to the end of the line leaves out the timestamp prefix and
        // counts only the characters kept.
        assertEquals(16_384, lines.get(3).length() - lines.get(3).indexOf('x'));
        assertEquals("  \u2026 diagnostic entry truncated from 20000 characters", lines.get(4));
        assertFalse(read(file).contains("after close"));
    }

    @Test
    public void aFullLogRotatesIntoThreeArchives() throws IOException {
        File file = new File(folder.getRoot(), "belleto-diagnostic.log");
        try (RandomAccessFile full = new RandomAccessFile(file, "rw")) {
            // This is 4 194 294 bytes, 10 short of 4 MiB, so even a short timestamped entry does
            // not fit and rotation must happen first.
            full.setLength(4L * 1024 * 1024 - 10);
        }
        DiagnosticLog log = new DiagnosticLog(file);
        Files.write(log.archiveFile(1).toPath(), "first archive".getBytes(StandardCharsets.UTF_8));
        Files.write(log.archiveFile(2).toPath(), "second archive".getBytes(StandardCharsets.UTF_8));
        Files.write(log.archiveFile(3).toPath(), "oldest archive".getBytes(StandardCharsets.UTF_8));

        log.log("fresh entry");
        log.flush();

        assertTrue(read(file).endsWith(" fresh entry\n"));
        // Archive 1 now holds the old full file at its full length.
        assertEquals(4L * 1024 * 1024 - 10, log.archiveFile(1).length());
        assertEquals("first archive", read(log.archiveFile(2)));
        assertEquals("second archive", read(log.archiveFile(3)));
        // No fourth archive appears, so the oldest archive's content is gone.
        assertFalse(new File(folder.getRoot(), "belleto-diagnostic.log.4").exists());

        // A batch that still fits is appended without rotating.
        log.log("second entry");
        log.close();
        assertTrue(read(file).endsWith(" second entry\n"));
        assertEquals("first archive", read(log.archiveFile(2)));
    }
}
