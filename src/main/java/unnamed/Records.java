package unnamed;

import app.belleto.app.data.OperatorProfileStore;

import java.util.Locale;

/**
 * Builds contact drafts (RadioOperatingController.buildContact): a decoded message, or failing
 * that the spot, gives the other station's call, mode, band and signal; the spot gives the
 * frequency; the operator's profile and station grid give our side.
 */
public final class Records {
    private Records() {
    }

    /**
     * The draft of a contact with the station of message (or of spot when there is no message) at
     * time. Their locator is kept trimmed and upper-cased; a missing profile leaves our callsign
     * empty.
     */
    public static ContactDraft fromMessage(DecodedMessage message, String locator, String stationGrid,
            OperatorProfileStore profile, SpotInfo spot, long time) {
        String callsign = message != null ? message.callsign : spot != null ? spot.callsign : "";
        FtMode mode = message == null ? null : message.mode;
        Band band = message != null ? message.band : spot == null ? null : Band.fromFrequency(spot.frequencyHz);
        long frequencyHz = spot == null ? 0L : spot.frequencyHz;
        int snr = message == null ? 0 : message.snr;
        String theirLocator = locator == null ? "" : locator.trim().toUpperCase(Locale.US);
        String myCallsign = profile == null ? "" : profile.callsign();
        String myGrid = stationGrid == null ? "" : stationGrid.trim().toUpperCase(Locale.US);
        return new ContactDraft(callsign == null ? "" : callsign, mode, band, frequencyHz, snr, theirLocator,
                myCallsign, myGrid, time);
    }
}
