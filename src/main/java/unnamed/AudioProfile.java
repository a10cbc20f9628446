package unnamed;

import java.util.Locale;

/**
 * A rig model with the names its USB audio device reports (several joined with '|'), whether its
 * CAT is the ASCII protocol over the same USB link, and the factory that builds its radio driver.
 */
public final class AudioProfile {
    public final RigModel rig;
    public final String audioNames;
    public final boolean asciiCat;
    public final ItemResolver factory;

    public AudioProfile(RigModel rig, String audioNames, boolean asciiCat, ItemResolver factory) {
        this.rig = rig;
        this.audioNames = audioNames == null ? "" : audioNames;
        this.asciiCat = asciiCat;
        this.factory = factory;
    }

    /**
     * Whether the USB audio description contains one of the profile's names, ignoring case. A
     * profile without names matches nothing.
     */
    public boolean matchesName(String usbAudioBlob) {
        if (usbAudioBlob == null || audioNames.isEmpty()) return false;
        String blob = usbAudioBlob.toUpperCase(Locale.US);
        for (String name : audioNames.split("\\|")) {
            String wanted = name.trim().toUpperCase(Locale.US);
            if (!wanted.isEmpty() && blob.contains(wanted)) return true;
        }
        return false;
    }
}
