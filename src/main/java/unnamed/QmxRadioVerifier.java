/*
 * Checks and sets QMX radio settings over a CAT port before a sweep. Tune % is read, written as 50
 * if it differs, then read again to confirm. Three CW shaping fields must hold fixed values.
 * Replies are ';'-terminated segments that start with "MM", and each query takes the text after
 * that prefix. A failure is raised through SpotClient.raiseIo or thrown as an IOException.
 */
package unnamed;

import java.io.IOException;
import java.util.Locale;

public final class QmxRadioVerifier {

    public final UsbCatPort radio;

    public QmxRadioVerifier(UsbCatPort radio) {
        this.radio = radio;
    }

    public void ensureTuneAt50() {
        // The write happens only when the first read is not 50, but the value is read again in
        // every case.
        if (readTunePercent() != 50) {
            radio.writeAscii("MMPROTECTION|TUNE %=50;");
            radio.writeAscii("MU;");
        }

        // Any value other than 50 on the second read is reported with the value read, e.g.
        // "required 50, read 40.".
        int tune = readTunePercent();
        if (tune == 50) {
            return;
        }
        SpotClient.raiseIo(
                CodeUtils.concatWithInt(tune,
                        "QMX Tune % verification failed: required 50, read ",
                        "."));
    }

    public int readTunePercent() {
        String response = radio.sendAndRead(1, 1000, "MMPROTECTION|TUNE %;");
        int start = 0;
        Integer tune;
        // Scan ';'-terminated replies for the first one starting with "MM".
        while (true) {
            tune = null;
            if (start >= response.length()) {
                break;
            }
            int end = response.indexOf(';', start);
            if (end < 0) {
                break;
            }
            String segment = response.substring(start, end).trim();
            if (!segment.startsWith("MM")) {
                start = end + 1;
                continue;
            }
            String field = segment.substring(2).trim();
            try {
                if (!field.isEmpty()) {
                    tune = Integer.parseInt(field);
                }
            } catch (NumberFormatException ex) {
            }
            break;
        }
        // Only 0 to 100 is accepted. A missing, unparsable or out-of-range value raises an error
        // containing the whole reply; return 0 is reached only if raiseIo returns.
        if (tune != null && tune >= 0 && tune <= 100) {
            return tune;
        }
        SpotClient.raiseIo("QMX returned an invalid Tune % value: ".concat(response));
        return 0;
    }

    public void verifySweepShape() throws IOException {
        // All three fields are queried before any is checked, so an unreadable field fails with
        // queryField's IOException first.
        String env = queryField("MMCW|Envelope shape;", "CW envelope shape");
        String rf = queryField("MMCW|Rise/Fall time;", "CW rise/fall time");
        String normal = queryField("MMSystem config|Advanced config!|Normal 5ms shape;", "normal shaping control");

        // The envelope and normal-shape values are compared case-insensitively by upper-casing
        // with Locale.US, while rise/fall must be exactly "5".
        if (!"BLACKMAN-HARRIS".equals(env.toUpperCase(Locale.US))) {
            SpotClient.raiseIo(
                    CodeUtils.concatThree("QMX Sweep requires CW Envelope shape = Blackman-Harris; radio reports ",
                            env, "."));
            return;
        }
        if (!"5".equals(rf)) {
            SpotClient.raiseIo(
                    CodeUtils.concatThree("QMX Sweep requires CW Rise/Fall time = 5 ms; radio reports ",
                            rf, "."));
            return;
        }
        if (!"ENABLED".equals(normal.toUpperCase(Locale.US))) {
            SpotClient.raiseIo(
                    CodeUtils.concatThree("QMX Sweep requires Advanced config Normal 5ms shape = ENABLED; radio reports ",
                            normal, "."));
        }
    }

    public String queryField(String command, String label) throws IOException {
        String response = radio.sendAndReadUntil(command, 800, new String[]{"MM"});
        int mmIndex = response.indexOf("MM");
        // Example: "MMBlackman-Harris;" gives mmIndex 0 and semicolonIndex 17, so the result is
        // "Blackman-Harris".
        int semicolonIndex = mmIndex >= 0 ? response.indexOf(';', mmIndex + 2) : -1;
        // This rejects a reply with no "MM", with no ';' after it, or with ';' directly after "MM"
        // (an empty value).
        if (mmIndex < 0 || semicolonIndex <= mmIndex + 2) {
            throw unexpectedResponse(label, response);
        }
        String result = response.substring(mmIndex + 2, semicolonIndex).trim();
        // A value that is only spaces or is "?" is also rejected.
        if (result.isEmpty() || "?".equals(result)) {
            throw unexpectedResponse(label, response);
        }
        return result;
    }

    /**
     * Returns the exception rather than throwing it, and callers throw it; the message puts the
     * trimmed reply in parentheses.
     */
    public static IOException unexpectedResponse(String label, String response) {
        return new IOException(CodeUtils.buildThree("QMX did not return a valid ", label, " for Sweep (")
                .append(response.trim())
                .append(").")
                .toString());
    }
}
