package unnamed;

import android.media.AudioDeviceInfo;

/**
 * What a receive window is decoded with, fixed when the window starts: the radio mode, the audio
 * input, the band, the generation of the receive queue and the decoder settings and search
 * configuration in force.
 */
public final class ContextBridge {
    public final FtMode radioMode;
    public final AudioDeviceInfo audioDevice;
    public final Band band;
    public final long generation;
    public final PortSettings settings;
    public final DecoderOptions searchConfig;
    /** The app log that hears this window's work (the receive host and its sweeps report there). */
    public AppLogger logger;

    public ContextBridge(FtMode radioMode, AudioDeviceInfo audioDevice, Band band, long generation,
            PortSettings settings, DecoderOptions searchConfig) {
        this.radioMode = radioMode;
        this.audioDevice = audioDevice;
        this.band = band;
        this.generation = generation;
        this.settings = settings;
        this.searchConfig = searchConfig;
    }
}
