package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The log's JSON-lines appender: a record after a torn last line, duplicates, and what it refuses. */
public class JsonlAppendTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aRecordNeverJoinsATornLastLineAndIsWrittenOnce() throws IOException {
        File file = new File(folder.getRoot(), "logs/qso-log.jsonl");
        assertTrue(IdempotentJsonlStore.appendIfMissing(file, "{\"call\":\"K1ABC\"}\r\n"));
        assertEquals("{\"call\":\"K1ABC\"}\n", read(file));

        Files.write(file.toPath(), "{\"call\":\"N0C".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        assertTrue(IdempotentJsonlStore.appendIfMissing(file, "{\"call\":\"W9XYZ\"}"));
        assertEquals("{\"call\":\"K1ABC\"}\n{\"call\":\"N0C\n{\"call\":\"W9XYZ\"}\n", read(file));

        assertFalse(IdempotentJsonlStore.appendIfMissing(file, "  {\"call\":\"K1ABC\"}  "));
        assertEquals(3, read(file).split("\n").length);

        // A file ending in CRLF already ends its last line.
        File crlf = new File(folder.getRoot(), "crlf.jsonl");
        Files.write(crlf.toPath(), "{\"a\":1}\r\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(IdempotentJsonlStore.appendIfMissing(crlf, "{\"b\":2}"));
        assertEquals("{\"a\":1}\r\n{\"b\":2}\n", read(crlf));
    }

    @Test
    public void refusesABlankRecordOrAMissingFile() throws IOException {
        File file = folder.newFile("log.jsonl");
        for (String blank : new String[] {null, " \r\n"}) {
            try {
                IdempotentJsonlStore.appendIfMissing(file, blank);
                fail("a blank record was written");
            } catch (IOException expected) {
                assertEquals("Log record is empty.", expected.getMessage());
            }
        }
        assertEquals(0, file.length());
        try {
            IdempotentJsonlStore.appendIfMissing(null, "{}");
            fail("a record was written without a file");
        } catch (IOException expected) {
            assertEquals("Log file is missing.", expected.getMessage());
        }
    }
}
