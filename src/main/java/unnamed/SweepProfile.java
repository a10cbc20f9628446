/*
 * Builds and checks an immutable description of a test carrier sweep: radio capability, channel,
 * audio tone, timing, ramps, four text fields and the frequency ranges. The constructor validates
 * its inputs and then fills every field. forUsb fills most values with fixed numbers for a USB
 * data sweep over one band.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SweepProfile {
    public final long lengthMs, durationMs, rampInMs, rampOutMs, errorHz;
    public final List<SweepRange> tones;
    public final TuneRestriction capability;
    public final int channel, audioHz; public final String transmitMode, emissionClass, waveShaping, tunerPolicy;
    public SweepProfile(TuneRestriction capability, int accessWord, int kHz, long parameterLength, long lengthMs, long predicate, long rampIn, long aCL, String jointRegistry, String amplitude, String attenuationTable, List<SweepRange> symbolHz) {
        // Each check reports through throwIllegalMessage, and all of them run before any field is
        // assigned.
        if (capability == null || accessWord == 0 || symbolHz == null || symbolHz.isEmpty()) {
            RemoteDataLoader.throwIllegalMessage("Complete radio sweep capability is required.");
        }
        if (!capability.isUsable()) {
            RemoteDataLoader.throwIllegalMessage("A sweep profile requires verified capability.");
        }
        // Only negative values are rejected, so zero durations and ramps pass.
        if (kHz < 0 || parameterLength < 0L || lengthMs < 0L || predicate < 0L || rampIn < 0L || aCL < 0L) {
            RemoteDataLoader.throwIllegalMessage("Sweep emission dimensions cannot be negative.");
        }
        this.capability = capability;
        channel = accessWord;
        audioHz = kHz;
        durationMs = parameterLength;
        this.lengthMs = lengthMs;
        errorHz = predicate;
        rampInMs = rampIn;
        rampOutMs = aCL;
        transmitMode = requireText(jointRegistry, "transmit mode");
        // The emission classification is a fixed text and does not come from any parameter.
        emissionClass = requireText("Narrow unmodulated test carrier under 47 CFR 97.305(b)", "emission classification");
        waveShaping = requireText(amplitude, "waveform shaping");
        tunerPolicy = requireText(attenuationTable, "tuner policy");
        // The ranges are copied into a new list before being wrapped, so later changes to the
        // caller's list do not reach tones.
        tones = Collections.unmodifiableList(new ArrayList<>(symbolHz));
    }

    /**
     * Returns the value trimmed, so "  USB  " becomes "USB". A value that is blank after trimming
     * is rejected. A null value fails at trim.
     */
    public static String requireText(String value, String field) {
        String trimmed = value.trim();
        if (!trimmed.isEmpty()) {
            return trimmed;
        }
        RemoteDataLoader.throwIllegalMessage(CodeUtils.concatThree("Sweep ", field, " is required."));
        return null;
    }

    /**
     * Fixes channel 2, a 1500 Hz tone, 120 ms duration and length, and 50 ms ramps. The channel
     * argument becomes errorHz and leaseOwner becomes the tuner policy, and the capability check
     * is left to the constructor.
     */
    public static SweepProfile forUsb(RigModel model, Band band, TuneRestriction propagationHz, long channel, String leaseOwner) {
        if (model == null || model == RigModel.UNKNOWN) {
            RemoteDataLoader.throwIllegalMessage("A known radio model is required.");
        }
        if (band == null) {
            RemoteDataLoader.throwIllegalMessage("USB sweep band is required.");
        }
        if (channel < 0L) {
            RemoteDataLoader.throwIllegalMessage("USB sweep frequency error cannot be negative.");
        }
        // The single range starts 1500 Hz above the band's lower edge and ends at its upper edge:
        // a band from 14000000 gives a start of 14001500.
        return new SweepProfile(propagationHz, 2, 1500, 120L, 120L, channel, 50L, 50L, model.label.concat(" USB-D 1500 Hz audio carrier at RF power 26/255"), "Fixed 10% PCM peak with 50 ms raised-cosine start/stop ramps", leaseOwner, Collections.singletonList(new SweepRange(band.lowerHz + 1500L, band.upperHz)));
    }

}
