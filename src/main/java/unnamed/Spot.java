/*
 * Immutable spot record whose constructor normalizes every input: strings are trimmed and
 * uppercased (except the note), tags are deduplicated, and numeric values are clamped to zero or
 * more. getKey builds a grouping key from the strongest callsign segment plus the tags, fromSpot
 * converts a SpotInfo into a WWFF spot, and isActive checks the kind and the time window.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class Spot {
    public final ProgramId program;
    public final String callsign;
    public final String activator;
    public final List<String> tags;
    public final long frequencyHz;
    public final String mode;
    public final String note;
    public final long startTime;
    public final long createdAt;
    public final long endTime;
    public final int kind;

    public Spot(ProgramId program, String reference, String activator, List<String> tags,
                long frequencyHz, String mode, String note, long startTime,
                long createdAt, long endTime, int kind) {
        // A null program is rejected before any field is set.
        if (program == null) {
            RemoteDataLoader.throwIllegalMessage("Spot program is required");
            throw null;
        }
        this.program = program;
        this.callsign = reference != null ? reference.trim().toUpperCase(Locale.US) : "";
        this.activator = (activator != null ? activator.trim() : "").toUpperCase(Locale.US);
        ArrayList<String> normalizedTags = new ArrayList<>();
        if (tags != null) {
            for (String tag : tags) {
                String normalized = tag != null ? tag.trim().toUpperCase(Locale.US) : "";
                // Blank and repeated tags are dropped while first-seen order is kept; for example
                // [" k ", "K", null, "x"] becomes ["K", "X"].
                if (!normalized.isEmpty() && !normalizedTags.contains(normalized)) {
                    normalizedTags.add(normalized);
                }
            }
        }
        ArrayList<String> immutableTags = new ArrayList<>(normalizedTags.size());

        for (String tag : normalizedTags) {
            immutableTags.add(Objects.<String>requireNonNull(tag));
        }

        // The copy is wrapped as unmodifiable, so callers cannot change the tags.
        this.tags = Collections.unmodifiableList(immutableTags);
        this.frequencyHz = Math.max(0L, frequencyHz);
        this.mode = mode != null ? mode.trim().toUpperCase(Locale.US) : "";
        this.note = note != null ? note.trim() : "";
        this.startTime = Math.max(0L, startTime);
        this.createdAt = Math.max(0L, createdAt);
        this.endTime = Math.max(0L, endTime);
        // A kind of 0 becomes 1, the only kind isActive treats as live.
        this.kind = kind != 0 ? kind : 1;
    }

    public String getKey() {
        StringBuilder sb = new StringBuilder();

        String bestCallsign = "";

        // For "EA/K1ABC/P", P is skipped, EA has no digit and K1ABC is kept; with tags [X] the key
        // is "K1ABC|X". Only a strictly longer part replaces the current choice, so the first of
        // equal-length parts wins.
        String[] callsignParts = callsign.split("/");
        String[] skipValues = {"P", "M", "MM", "AM", "QRP"};

        for (String part : callsignParts) {
            boolean shouldSkip = false;

            for (String skip : skipValues) {
                if (skip.equals(part)) {
                    shouldSkip = true;
                    break;
                }
            }

            if (!shouldSkip) {
                boolean hasAlpha = false;
                boolean hasDigit = false;

                int i = 0;
                while (i < part.length()) {
                    char c = part.charAt(i);
                    hasAlpha |= (Character.isLetter(c));
                    hasDigit |= (Character.isDigit(c));
                    i++;
                }

                if (hasAlpha && hasDigit) {
                    if (part.length() > bestCallsign.length()) {
                        bestCallsign = part;
                    }
                }
            }
        }

        // If no part has both a letter and a digit, the whole callsign is used.
        sb.append(!bestCallsign.isEmpty() ? bestCallsign : callsign);
        sb.append("|");

        String tagsString = String.join(",", tags);
        sb.append(tagsString);

        return sb.toString();
    }

    public static Spot fromSpot(SpotInfo spot, long height) {
        long endTime;
        if (spot.expiresMs > 0L) {
            // 0x1B7740 is 1,800,000 ms, so the end time is 30 minutes after expiresMs, which also
            // becomes the start time below.
            endTime = spot.expiresMs + 0x1B7740L;
        } else {
            endTime = 0L;
        }

        ProgramId program = ProgramId.of("WWFF");
        long frequencyHz = spot.frequencyHz;
        String mode = spot.mode;
        // QRT spots get kind 2, so isActive always returns false for them.
        int kind = spot.isQrt() ? 2 : 1;
        spot.sourceLabel();

        return new Spot(program, spot.callsign, spot.spotter, Collections.unmodifiableList(new ArrayList<>(List.of(spot.band))), frequencyHz, mode, "WWFF Spotline", spot.expiresMs, height, endTime, kind);
    }

    public boolean isActive(long nowMs) {
        if (kind != 1 || callsign.isEmpty()) {
            return false;
        }
        // 0xEA60 is 60,000 ms, so a spot counts as active from one minute before its start; with
        // start 100000, a now of 40000 is active and 39999 is not.
        if (startTime > 0L && nowMs < startTime - 0xEA60L) {
            return false;
        }
        // An end time of 0 means the spot has no end.
        if (endTime > 0L && nowMs > endTime) {
            return false;
        }
        return true;
    }
}
