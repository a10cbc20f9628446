/*
 * An IOException for a failed LoTW report request. It carries a report code, an HTTP status that
 * is 0 when no response applies, and a retry delay that is 0 except in the rate-limited form.
 */
package unnamed;

import java.io.IOException;

public final class LotwReportException extends IOException {

    public final int reportCode;

    public final int httpStatus;

    public final long retryAfterMillis;

    public LotwReportException(int reportCode, int httpStatus) {
        super("LoTW report " + EnumCodes.errorCodeName(reportCode) + " (HTTP " + httpStatus + ")");
        this.reportCode = reportCode;
        this.httpStatus = httpStatus;
        this.retryAfterMillis = 0L;
    }

    /**
     * The rate-limited form fixes code 4 and HTTP 503, and it is the only constructor that sets a
     * retry delay.
     */
    public LotwReportException(long retryAfterMillis) {
        super("LoTW report RATE_LIMITED (HTTP 503)");
        this.reportCode = 4;
        this.httpStatus = 503;
        this.retryAfterMillis = retryAfterMillis;
    }

    /**
     * Fixes code 9 and appends the stage label after a colon.
     */
    public LotwReportException(String stage) {
        super("LoTW report " + EnumCodes.errorCodeName(9) + ": " + stage);
        this.reportCode = 9;
        this.httpStatus = 0;
        this.retryAfterMillis = 0L;
    }

    public LotwReportException(int reportCode) {
        super("LoTW report ".concat(EnumCodes.errorCodeName(reportCode)));
        this.reportCode = reportCode;
        this.httpStatus = 0;
        this.retryAfterMillis = 0L;
    }
}
