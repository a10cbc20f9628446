/*
 * Builds the plain-text list of stations heard in the current session for a diagnostic dialog, and
 * hands the built dialog back to its owner menu. format() delegates to buildHeardSummary(), which
 * writes one block per spot with the heard time, age in seconds, decode count and whichever
 * optional details are present. The mode given at construction picks which owner field setDialog()
 * fills.
 */
package unnamed;

import android.app.AlertDialog;

import java.util.List;

public final class HeardListFormatter implements ListFormatter {

    public final DiagnosticMenu owner;
    public final int mode;

    public HeardListFormatter(DiagnosticMenu owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Mode 1 stores the dialog as the owner's previous dialog; any other mode stores it as the
     * owner's first closeable.
     */
    public void setDialog(AlertDialog dialog) {
        switch (mode) {
            case 1: owner.previousDialog = dialog; break;
            default: owner.firstCloseable = dialog; break;
        }
    }

    @Override
    public String format(List items) {
        return buildHeardSummary(items);
    }

    public String buildHeardSummary(List spots) {
        // The current time is read before the empty check, so the host chain must be reachable
        // even when there are no spots.
        final long now = ((ActivityBinding)
                ((ReceiveHostAdapter) owner.host).activity.activationSession.host)
                .nowMillis();
        // A null or empty list gets a fixed message, but a list holding only null entries returns
        // an empty string.
        if (spots == null || spots.isEmpty()) {
            return "No stations have been heard in this operating session.";
        }

        final StringBuilder builder = new StringBuilder();
        for (final SpotSnapshot2 spot : (List<SpotSnapshot2>) spots) {
            if (spot == null) {
                continue;
            }
            final SpotSnapshot2 entry = spot;
            final String call = entry.callsign;
            final String rawModeLabel = entry.comment;
            final FtMode mode = entry.origin;
            final String modeText = mode == null ? "?" : mode.label;
            final String details = entry.summary;
            final String txDetails = entry.details;
            final long firstMs = entry.timestamp;
            final String gridSquare = entry.title;
            final String country = entry.subtitle;
            final String dxcc = entry.description;
            final String state = entry.path;
            final String psk = entry.location;
            final long activationStart = entry.startTime;
            final String activation = entry.activation;
            final long descriptorStart = entry.endTime;
            final String descriptor = entry.descriptor;

            // Blank lines separate blocks, and no separator goes before the first block written.
            if (builder.length() > 0) {
                builder.append("\n\n");
            }
            builder.append(call).append("  ").append(modeText);
            builder.append("  ").append(rawModeLabel);
            builder.append("\nHeard ").append(DateFormats.format(DateFormats.colonTimeFormatter, firstMs));
            // Negative ages are clamped to zero, and integer division truncates: 12,999 ms ago
            // prints 12s.
            final long secondsAgo = Math.max(0L, now - firstMs) / 1000L;
            builder.append("  ").append(secondsAgo).append("s ago");
            builder.append("  ").append(entry.count).append(" decode(s)");
            // The optional text fields are used directly with isEmpty and trim, so spots must
            // carry empty strings rather than null.
            if (!gridSquare.isEmpty()) {
                builder.append("\nGrid ").append(gridSquare);
            }
            if (!country.isEmpty()) {
                builder.append("  Country ").append(country);
            }
            if (!state.isEmpty()) {
                builder.append("  State(s) ").append(state);
            }
            builder.append("\nAvailability READY");
            builder.append("\nRX ").append(details.trim().isEmpty() ? "-" : details.trim());
            builder.append("\nTX ").append(txDetails.trim().isEmpty() ? "-" : txDetails.trim());
            if (!psk.isEmpty()) {
                builder.append("\nPSK ").append(psk);
            }
            // A POTA spot text wins over the CQ-heard time, which is only shown when its start
            // time is positive; the SOTA lines below follow the same rule.
            if (!activation.isEmpty()) {
                builder.append("\nPOTA spot ").append(activation);
            } else if (activationStart > 0L) {
                builder.append("\nPOTA CQ heard ").append(DateFormats.format(DateFormats.colonTimeFormatter, activationStart));
            }
            if (!descriptor.isEmpty()) {
                builder.append("\nSOTA spot ").append(descriptor);
            } else if (descriptorStart > 0L) {
                builder.append("\nSOTA CQ heard ").append(DateFormats.format(DateFormats.colonTimeFormatter, descriptorStart));
            }
            if (!dxcc.isEmpty()) {
                builder.append("\nQRZ ").append(dxcc);
            }
        }
        return builder.toString();
    }
}
