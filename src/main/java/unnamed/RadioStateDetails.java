package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Extra radio status values that a driver read beside frequency and TX state. */
public interface RadioStateDetails {

    /** Transmit, split, RIT/XIT, VFO, mode and firmware as one line. */
    @NonNull
    String describeTransmit(@Nullable Boolean transmitting);

    /** USB sideband, VOX, audio source and timeout as one line. */
    @NonNull
    String describeAudio();

    /** The radio's own mode name, as read. */
    String getMode();

    /** Signal, AGC and RF gain readings, or why there are none for this model. */
    @NonNull
    String describeMeters(@NonNull RigModel model);
}
