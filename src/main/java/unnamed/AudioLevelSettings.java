/*
 * Holds one radio's audio level state, with most methods synchronized on this object: the input
 * meter readings, the TX power meter, the selected radio model and its RX and TX USB audio levels.
 * setRadioModel clears the meter readings and USB levels when the model changes, but leaves the
 * power meter fields alone. setTxAudioPercent stores a clamped per-model drive percentage in
 * SharedPreferences and then calls setRadioModel. A stored entry of the wrong type is removed and
 * treated as absent or as the default.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.Locale;

public final class AudioLevelSettings {
    /**
     * Nullable readings; on a model change setRadioModel resets modulationLevel, confirmedLevel
     * and ratio to null, and the levels and updatedAt to zero.
     */
    public Integer modulationLevel;
    public double averageLevel;
    public double peakLevel;
    public Integer confirmedLevel;
    public Double ratio;
    public long updatedAt;
    /**
     * The TX power meter's state, kept under this object's lock by PowerSwrMonitor: with peakHold
     * the shown power never falls, peakPower is the shown value (0..100 %), stale marks a value
     * that no fresh reading has confirmed.
     */
    public boolean peakHold;
    public Double peakPower;
    public boolean stale;
    public boolean locked;
    public boolean loaded;
    public RigModel radioModel;
    /**
     * Both USB audio levels start at 255 and go back to 255 whenever the radio model changes.
     */
    public int rxAudioLevel;
    public int txAudioLevel;
    public final SharedPreferences preferences;

    /**
     * Needs non-null preferences: a null argument goes to RemoteDataLoader.throwIllegalMessage and
     * the constructor never completes normally.
     */
    public AudioLevelSettings(SharedPreferences sharedPreferences) {
        this.radioModel = RigModel.UNKNOWN;
        this.txAudioLevel = 255;
        this.rxAudioLevel = 255;
        if (sharedPreferences != null) {
            this.preferences = sharedPreferences;
        } else {
            RemoteDataLoader.throwIllegalMessage("Preferences are required.");
            throw null;
        }
    }

    /** The input level meter's reading: the running average level, read under this object's lock. */
    public final synchronized double currentLevel() {
        return this.averageLevel;
    }

    /**
     * Bounds i to i2..i3, e.g. clamp(150, 10, 100) is 100 and clamp(5, 10, 100) is 10; if i2
     * exceeds i3 the result is i2.
     */
    public static int clamp(int i, int i2, int i3) {
        return Math.max(i2, Math.min(i3, i));
    }

    public final synchronized void setRadioModel(RigModel rigModel) {
        RigModel rigModel2;
        if (rigModel == null) {
            rigModel2 = RigModel.UNKNOWN;
        } else {
            rigModel2 = rigModel;
        }
        // Readings belong to one model, so only a real change resets them; passing the current
        // model, or null while UNKNOWN, keeps everything.
        if (rigModel2 != this.radioModel) {
            this.radioModel = rigModel2;
            this.modulationLevel = null;
            this.rxAudioLevel = 255;
            this.averageLevel = 0.0d;
            this.peakLevel = 0.0d;
            this.confirmedLevel = null;
            this.txAudioLevel = 255;
            this.ratio = null;
            this.updatedAt = 0L;
            this.locked = false;
            this.loaded = false;
        }
    }

    /**
     * Returns null when the key is absent, else the stored int clamped to 0..i; a non-int entry is
     * deleted and also yields null.
     */
    public final Integer readLevel(int i, String str) {
        if (!this.preferences.contains(str)) {
            return null;
        }
        try {
            return clamp(this.preferences.getInt(str, 0), 0, i);
        } catch (ClassCastException e) {
            this.preferences.edit().remove(str).apply();
            return null;
        }
    }

    /**
     * Clamps to 10..100 and adds the gain 20·log10(p/100), so 50 formats as "50% (-6.0 dB)" and
     * 100 as "100% (0.0 dB)".
     */
    public static String formatDrivePercent(int i) {
        int i2 = clamp(i, 10, 100);
        return String.format(Locale.US, "%d%% (%.1f dB)", Integer.valueOf(i2), Double.valueOf(Math.log10(((double) i2) / 100.0d) * 20.0d));
    }

    public static String describeTxDrive(RigModel rigModel, Integer num, int i, int i2) {
        // A failed profile reports PCM at 100% and the radio-side input as num out of at least 1,
        // or unconfirmed when num is null; otherwise i2 is the drive percentage.
        if (LikelihoodProfile.forType(rigModel).failed) {
            return TextUtil.concat("100% PCM; radio USB modulation input ",
                    num == null ? "unconfirmed" : num.intValue() + "/" + Math.max(1, i),
                    " (operator-adjustable radio-side drive)");
        }
        return clamp(i2, 10, 100) + "% (operator-adjustable PCM drive)";
    }

    public static String rxLevelKey(RigModel rigModel) {
        // Lower-casing in Locale.US keeps the key the same whatever the device locale.
        return "radio_rx_audio_level_" + rigModel.name().toLowerCase(Locale.US);
    }

    public static String txPercentKey(RigModel rigModel) {
        return "radio_tx_audio_percent_" + rigModel.name().toLowerCase(Locale.US);
    }

    public final synchronized void setTxAudioPercent(RigModel rigModel, int i) {
        RigModel rigModel2;
        if (rigModel == null) {
            rigModel2 = RigModel.UNKNOWN;
        } else {
            rigModel2 = rigModel;
        }
        // Only profiles that require a direct call store a drive; for the others nothing is
        // written and an IllegalStateException is thrown.
        if (LikelihoodProfile.forType(rigModel2).requiresDirectCall) {
            this.preferences.edit().putInt(txPercentKey(rigModel2), clamp(i, 10, 100)).apply();
            // Storing for a different model also switches to it, clearing the current readings.
            setRadioModel(rigModel2);
            return;
        }
        throw new IllegalStateException("Connected radio does not support TX audio drive.");
    }

    public final synchronized int txPercent(RigModel rigModel) {
        int percentKey;
        // Profiles without a direct call drive at 100; the others default to 70 when nothing, or a
        // non-int value, is stored.
        if (!LikelihoodProfile.forType(rigModel).requiresDirectCall) {
            return 100;
        }
        try {
            percentKey = this.preferences.getInt(txPercentKey(rigModel), 70);
        } catch (ClassCastException e) {
            this.preferences.edit().remove(txPercentKey(rigModel)).apply();
            percentKey = 70;
        }
        return clamp(percentKey, 10, 100);
    }

    public static void appendSeparated(StringBuilder sb, String str) {
        if (sb.length() > 0) {
            sb.append("; ");
        }
        sb.append(str);
    }

    public final synchronized double getDriveFraction() {
        if (LikelihoodProfile.forType(this.radioModel).failed) {
            return 1.0d;
        }
        return ((double) txPercent(this.radioModel)) / 100.0d;
    }

    /**
     * The audio levels as the diagnostics list them: the TX modulation reading (average, peak, the
     * confirmed level and ratio, and whether it is stale or locked), and with withRadio the radio
     * model and its stored RX and TX USB audio levels as well.
     */
    public final synchronized String report(boolean withRadio) {
        StringBuilder sb = new StringBuilder();
        appendSeparated(sb, String.format(Locale.US, "modulation=%s average=%.3f peak=%.3f", modulationLevel,
                averageLevel, peakLevel));
        appendSeparated(sb, "confirmed=" + confirmedLevel + " ratio=" + ratio);
        appendSeparated(sb, "stale=" + stale + " locked=" + locked + " updatedAt=" + updatedAt);
        if (withRadio) {
            appendSeparated(sb, "radio=" + radioModel + " rxAudio=" + rxAudioLevel + " txAudio=" + txAudioLevel
                    + " drive=" + Math.round(getDriveFraction() * 100.0d) + "%");
        }
        return sb.toString();
    }
}
