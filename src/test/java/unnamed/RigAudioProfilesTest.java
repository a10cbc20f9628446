/*
 * Checks matchesRadio, which decides whether a USB audio device name belongs to the selected rig
 * model. A known model accepts only its own names: G90 takes two interface names, and IC718 takes
 * "USB Audio Device" but not "USB Audio CODEC". A null or UNKNOWN model accepts any name listed
 * for some radio, as "usb audio codec" in lower case shows. It rejects other devices and a null
 * name.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which USB audio device belongs to the selected radio, as the receive audio pick asks it. */
public class RigAudioProfilesTest {
    @Test
    public void aKnownRigMatchesOnlyItsOwnAudioNames() {
        assertTrue(RigAudioProfiles.matchesRadio(RigModel.QMX, "QMX Transceiver USB audio"));
        assertFalse(RigAudioProfiles.matchesRadio(RigModel.IC705, "QMX Transceiver USB audio"));
        assertTrue(RigAudioProfiles.matchesRadio(RigModel.G90, "DigiRig Mobile"));
        assertTrue(RigAudioProfiles.matchesRadio(RigModel.G90, "USB PnP Sound Device"));
        assertTrue(RigAudioProfiles.matchesRadio(RigModel.IC718, "USB Audio Device"));
        assertFalse(RigAudioProfiles.matchesRadio(RigModel.IC718, "USB Audio CODEC"));
    }

    @Test
    public void anUnknownRigTakesAnyListedRadioButNoOtherDevice() {
        assertTrue(RigAudioProfiles.matchesRadio(null, "usb audio codec"));
        assertTrue(RigAudioProfiles.matchesRadio(RigModel.UNKNOWN, "QDX"));
        assertFalse(RigAudioProfiles.matchesRadio(RigModel.UNKNOWN, "Bluetooth headset"));
        assertFalse(RigAudioProfiles.matchesRadio(RigModel.UNKNOWN, null));
    }
}
