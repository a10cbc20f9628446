/*
 * Packs diagnostics into one zip file and returns it. `create` first flushes the diagnostic log,
 * then picks the external directory if it exists or else the files directory. It writes the
 * snapshot and operator-log text, the diagnostic log file if it exists, and up to five of the
 * newest incident logs found in the files directory. `writeText` and `writeFile` each add exactly
 * one entry to the open zip stream, and `create` closes that stream before returning.
 */
package app.belleto.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class DiagnosticsBundleService {
    private final File filesDirectory;
    private final File externalDirectory;
    private final DiagnosticLog diagnosticLog;

    DiagnosticsBundleService(File filesDirectory, File externalDirectory,
            DiagnosticLog diagnosticLog) {
        this.filesDirectory = filesDirectory;
        this.externalDirectory = externalDirectory;
        this.diagnosticLog = diagnosticLog;
    }

    File create(String timestamp, String snapshot, String operatorLog)
            throws IOException {
        // The log is flushed before anything is copied, so the copy of its file below includes
        // messages that were still buffered.
        diagnosticLog.flushBlocking();
        final File directory = new File(
                externalDirectory == null ? filesDirectory : externalDirectory,
                "diagnostics");
        // A directory that already exists is reused, and only a failed `mkdirs` on a missing
        // directory stops the export.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create diagnostics directory.");
        }
        // Two calls with the same timestamp write to the same name, and `FileOutputStream`
        // replaces the earlier bundle.
        final File output = new File(directory,
                "belleto-diagnostics-" + timestamp + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(
                new FileOutputStream(output))) {
            writeText(zip, "snapshot.txt", snapshot);
            writeText(zip, "operator-log.txt", operatorLog);
            final File historic = diagnosticLog.file();
            if (historic.exists()) {
                writeFile(zip, "belleto-diagnostic.log", historic);
            }
            // Incident logs are always read from the files directory, even when the bundle goes to
            // the external one. `listFiles` returns null when the listing cannot be read, and in
            // that case no incidents are added.
            final File[] incidents = filesDirectory.listFiles((dir, name) ->
                    name.startsWith("belleto-incident-") && name.endsWith(".log"));
            if (incidents != null) {
                // Sorting newest-first by modification time lets the loop keep the most recent
                // ones; with seven incident files, only the five newest go into the zip.
                Arrays.sort(incidents, (left, right) -> Long.compare(right.lastModified(),
                        left.lastModified()));
                for (int index = 0; index < Math.min(5, incidents.length);
                        index++) {
                    writeFile(zip, incidents[index].getName(),
                            incidents[index]);
                }
            }
        }
        return output;
    }

    private static void writeText(ZipOutputStream zip, String name, String text)
            throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // A null text becomes an empty entry, so the entry name is still present in the bundle.
        zip.write((text != null ? text : "").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void writeFile(ZipOutputStream zip, String name, File file)
            throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        final byte[] buffer = new byte[8192];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // A read of zero bytes is skipped, and only -1 ends the loop.
                if (read > 0) zip.write(buffer, 0, read);
            }
        }
        zip.closeEntry();
    }
}
