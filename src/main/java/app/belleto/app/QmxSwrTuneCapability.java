/*
 * Decides from a firmware reply whether a QMX can run CAT SWR Tune, and builds the error text
 * shown when tune mode fails. A version is read as three numbers, packed into one integer and
 * compared with 1.4.1. The result is null when no version can be read, which callers treat as
 * "unknown" rather than "unsupported".
 */
package app.belleto.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Determines whether the connected QMX supports CAT SWR Tune from the
/// firmware version found in the `FW` reply.
final class QmxSwrTuneCapability {
  static final String RECOMMENDED_VERSION = "1_04_003";
  /**
   * Separators may be underscores or dots, and the first matching triple in the reply is used.
   */
  private static final Pattern VERSION =
      Pattern.compile("(\\d+)[_.](\\d+)[_.](\\d+)");
  /**
   * Packs 1.4.1 into 1_004_001; for example, 1_04_003 becomes 1_004_003 and passes the test.
   */
  private static final int MINIMUM_VERSION = encode(1, 4, 1);

  private QmxSwrTuneCapability() {
  }

  static Boolean supported(String firmwareReply) {
    Matcher version = VERSION.matcher(firmwareReply == null ? "" : firmwareReply);
    if (!version.find()) {
      return null;
    }
    try {
      int firmware = encode(
          Integer.parseInt(version.group(1)),
          Integer.parseInt(version.group(2)),
          Integer.parseInt(version.group(3)));
      return firmware >= MINIMUM_VERSION;
    } catch (NumberFormatException ex) {
      // Digit groups too long for an int also give null instead of throwing.
      return null;
    }
  }

  static String failureMessage(String firmwareReply, String modeReply) {
    String firmware = firmwareReply == null || firmwareReply.trim().isEmpty()
        ? "unknown" : firmwareReply.trim();
    Boolean supported = supported(firmwareReply);
    if (Boolean.FALSE.equals(supported)) {
      return "This QMX firmware does not support CAT SWR Tune. Radio reports "
          + firmware + "; update to QMX firmware " + RECOMMENDED_VERSION
          + " or newer.";
    }
    // Reached both when support is confirmed and when it is unknown, so the radio's reported state
    // is included in the text.
    return "QMX did not confirm an active SWR Tune carrier after delayed retries. "
        + "Radio reported " + readableState(modeReply)
        + " and firmware " + firmware
        + ". Update to " + RECOMMENDED_VERSION
        + " or newer if needed, then retry after the radio has restarted.";
  }

  private static String readableState(String modeReply) {
    String state = modeReply == null ? "" : modeReply.trim();
    // Semicolons are removed so that a raw reply such as "MD6;" reads as "MD6".
    return state.isEmpty() ? "an unknown state" : state.replace(";", "");
  }

  private static int encode(int major, int minor, int point) {
    return major * 1_000_000 + minor * 1_000 + point;
  }
}
