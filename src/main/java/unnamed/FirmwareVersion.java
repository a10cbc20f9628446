package unnamed;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsed firmware identity of a connected QMX.
 */
public final class FirmwareVersion {
    /**
     * find allows text around the version. Either separator is accepted, so 1_3_15 and 1.3.15
     * match.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)[_.](\\d+)[_.](\\d+)");

    /**
     * Codes are major*1000000 + minor*1000 + patch, so 1002006 is 1.2.6; target and maximum are
     * both 1.4.4.
     */
    public static final int MIN_FIRMWARE     = 1002006;

    public static final int TARGET_FIRMWARE  = 1004004;

    public static final int MAX_FIRMWARE     = 1004004;

    public final String rawVersion;

    public final int versionCode;

    public FirmwareVersion(int versionCode, String rawVersion) {
        this.rawVersion = rawVersion;
        this.versionCode = versionCode;
    }

    /**
     * Parses a VN response like {@code "VN1_3_15"} or {@code "2.0.1"}. Throws
     * an {@link IOException} when no numeric version is present.
     */
    public static FirmwareVersion parse(String response) {
        String vn = SnapshotParser.stringField(response == null ? "" : response, "VN");
        // A bare version with no VN entry, such as "2.0.1", is read as it stands.
        String trim = vn == null ? (response == null ? "" : response.trim()) : vn.trim();
        Matcher matcher = VERSION_PATTERN.matcher(trim);
        FirmwareVersion parsed = null;
        if (matcher.find()) {
            try {
                // A digit group too large for int throws NumberFormatException, which is treated
                // as no version.
                int major = Integer.parseInt(matcher.group(1));
                int minor = Integer.parseInt(matcher.group(2));
                int patch = Integer.parseInt(matcher.group(3));
                // 1_3_15 gives 1003015. Minor and patch stay ordered only below 1000, and major
                // above 2147 exceeds int range.
                parsed = new FirmwareVersion(major * 1000000 + minor * 1000 + patch, trim);
            } catch (NumberFormatException ignored) {
            }
        }
        {
            if (parsed == null) {
                {
                    // The IOException is thrown undeclared. The message quotes the raw response,
                    // with null shown as empty.
                    throw sneakyThrow(new IOException("QMX identity did not include a parseable firmware version (" + (response == null ? "" : response) + ")."));
                }
            }
            return parsed;
        }
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
