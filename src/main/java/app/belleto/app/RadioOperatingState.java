/*
 * Tracks the current frequency, an explicitly selected band and the list of bands offered for
 * selection, all under the instance lock. Both frequency updates and band lists set the selected
 * band, and every band that becomes selected is also added to the available list.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Radio frequency and band state. */
final class RadioOperatingState {
    private long frequencyHz;
    private RadioBand selectedBand;
    private final ArrayList<RadioBand> availableBands = new ArrayList<>();

    synchronized long frequencyHz() {
        return frequencyHz;
    }

    synchronized RadioBand selectedBand() {
        // Without an explicit selection, the band is derived from a positive frequency; a
        // frequency of zero gives null.
        if (selectedBand != null) return selectedBand;
        return frequencyHz <= 0 ? null : RadioBand.fromFrequency(frequencyHz);
    }

    synchronized List<RadioBand> availableBands() {
        return Collections.unmodifiableList(new ArrayList<>(availableBands));
    }

    synchronized RadioBand updateBands(List<RadioBand> bands,
                                       Long reportedFrequencyHz) {
        // Rebuilds the list, keeping the first occurrence of each band and skipping nulls.
        availableBands.clear();
        if (bands != null) {
            for (RadioBand band : bands) {
                if (band != null && !availableBands.contains(band)) availableBands.add(band);
            }
        }
        RadioBand reported = reportedFrequencyHz == null ? null
                : RadioBand.fromFrequency(reportedFrequencyHz);
        if (reported != null && !availableBands.contains(reported)) {
            availableBands.add(reported);
        }
        // If neither the list nor the reported frequency gave a band, all bands are offered. The
        // band then comes from the stored frequency, or from 14_074_000 Hz when no frequency is
        // set yet.
        if (availableBands.isEmpty()) {
            Collections.addAll(availableBands, RadioBand.values());
            reported = RadioBand.fromFrequency(frequencyHz > 0 ? frequencyHz : 14_074_000L);
        }
        // A null result leaves the previous selection in place.
        if (reported != null) selectedBand = reported;
        return reported;
    }

    synchronized RadioBand updateFrequency(long newFrequencyHz) {
        // Negative frequencies are clamped to 0.
        frequencyHz = Math.max(0, newFrequencyHz);
        RadioBand reported = RadioBand.fromFrequency(frequencyHz);
        if (reported != null) {
            selectedBand = reported;
            if (!availableBands.contains(reported)) availableBands.add(reported);
        }
        return reported;
    }

    synchronized void selectBand(RadioBand band) {
        selectedBand = band;
        if (band != null && !availableBands.contains(band)) availableBands.add(band);
    }
}
