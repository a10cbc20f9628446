/*
 * Holds a fixed table of USB audio profiles per rig model and checks whether a USB audio name fits
 * the selected rig. A null or UNKNOWN rig passes when any listed profile matches the name. IC718
 * and IC706MKIIG use their own profiles, which are kept outside the list. Every other rig uses the
 * first list entry for that model, which must then match the name. matchesRadio never reads
 * unknownProfile.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class RigAudioProfiles {
    public static final AudioProfile ic718Profile;
    public static final AudioProfile ic706Profile;
    public static final AudioProfile unknownProfile;
    public static final List<AudioProfile> profiles;

    public static boolean matchesRadio(RigModel rig, String usbAudioBlob) {
        // A null rig is treated exactly like RigModel.UNKNOWN.
        RigModel selectedRig = rig != null ? rig : RigModel.UNKNOWN;
        AudioProfile selectedProfile = null;
        List<AudioProfile> candidates = profiles;
        if (selectedRig == RigModel.UNKNOWN) {
            // Only a boolean is returned, so for an unknown rig the list order does not matter:
            // the result is true if any profile matches.
            for (AudioProfile candidate : candidates) {
                if (!candidate.matchesName(usbAudioBlob)) {
                    continue;
                }
                selectedProfile = candidate;
                break;
            }
            if (selectedProfile == null) {
                return false;
            }
        } else {
            // These two models are looked up directly, because their profiles are not in the list
            // and the loop below would never find them.
            if (selectedRig == RigModel.IC718) {
                selectedProfile = ic718Profile;
            } else if (selectedRig == RigModel.IC706MKIIG) {
                selectedProfile = ic706Profile;
            } else {
                // The first entry whose rig equals the selection wins; a rig with no entry leaves
                // selectedProfile null, and the method returns false.
                for (AudioProfile candidate : candidates) {
                    if (candidate.rig != selectedRig) {
                        continue;
                    }
                    selectedProfile = candidate;
                    break;
                }
            }
            // A known rig must pass both tests: a profile must exist for it, and that profile must
            // accept the USB audio name.
            if (selectedProfile == null || !selectedProfile.matchesName(usbAudioBlob)) {
                return false;
            }
        }
        return true;
    }
    static {
        ic718Profile = new AudioProfile(RigModel.IC718, "USB AUDIO DEVICE",
                false, new NetworkGateway(21));
        ic706Profile = new AudioProfile(RigModel.IC706MKIIG, "USB AUDIO",
                false, new NetworkGateway(27));
        unknownProfile = new AudioProfile(RigModel.UNKNOWN, "",
                false, new NetworkGateway(28));
        profiles = Collections.unmodifiableList(Arrays.asList(
                new AudioProfile(
                        RigModel.QMX,
                        "QMX",
                        true,
                        new NetworkGateway(29)),
                new AudioProfile(
                        RigModel.QDX,
                        "QDX",
                        true,
                        new RemoteDataLoader(0)),
                new AudioProfile(
                        RigModel.IC705,
                        "USB AUDIO CODEC",
                        false,
                        new RemoteDataLoader(1)),
                new AudioProfile(
                        RigModel.IC7300MK2,
                        "USB AUDIO DEVICE",
                        false,
                        new RemoteDataLoader(2)),
                new AudioProfile(
                        RigModel.IC7300,
                        "USB AUDIO CODEC",
                        false,
                        new RemoteDataLoader(2)),
                new AudioProfile(
                        RigModel.IC7100,
                        "USB AUDIO CODEC",
                        false,
                        new NetworkGateway(22)),
                new AudioProfile(
                        RigModel.IC7610,
                        "USB AUDIO CODEC",
                        false,
                        new NetworkGateway(23)),
                new AudioProfile(
                        RigModel.IC9700,
                        "USB AUDIO CODEC",
                        false,
                        new NetworkGateway(24)),
                new AudioProfile(
                        RigModel.IC905,
                        "USB AUDIO DEVICE",
                        false,
                        new NetworkGateway(25)),
                new AudioProfile(
                        RigModel.G90,
                        "DIGIRIG|USB PNP SOUND DEVICE|USB AUDIO DEVICE",
                        false,
                        new NetworkGateway(26))
        ));
    }
}
