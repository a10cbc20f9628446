package unnamed;

/**
 * The rig profile as read at one moment, for the expected-TX-action check
 * (MainActivity.profileHost.profileState()): whether the reading is known, its change stamp, the
 * profile's dial frequency and audio offset, and the revision of the settings it was read with. A
 * plan built from one reading is still current while a later one is valid with the same stamp and
 * values.
 *
 * The live instance (MainSlots.profileState) is built with the loader that reads the rig profile:
 * ensureLoaded() runs it the first time a reader needs the profile, then the state is valid.
 */
public final class ProfileState {
    /** The profile's frequencies: the dial frequency and the audio offset, in Hz. */
    public static final class Profile {
        public final long frequency;
        public final long offset;

        public Profile(long frequency, long offset) {
            this.frequency = frequency;
            this.offset = offset;
        }
    }

    /** The revision of the settings the profile was read with; it grows on every settings change. */
    public static final class Settings {
        public final long revision;

        public Settings(long revision) {
            this.revision = revision;
        }
    }

    public volatile boolean valid;
    public volatile long stamp;
    public volatile Profile profile;
    public volatile Settings settings;
    private final Runnable loader;

    /** A reading: it is loaded already, so ensureLoaded() has nothing to do. */
    public ProfileState(boolean valid, long stamp, Profile profile, Settings settings) {
        this.valid = valid;
        this.stamp = stamp;
        this.profile = profile;
        this.settings = settings;
        this.loader = null;
    }

    /** The live state: unknown until ensureLoaded() has run the loader. */
    public ProfileState(Runnable loader) {
        this.valid = false;
        this.stamp = 0L;
        this.profile = new Profile(0L, 0L);
        this.settings = new Settings(0L);
        this.loader = loader;
    }

    /**
     * Loads the rig profile once. A failed load leaves the state unknown, so the next reader tries
     * again.
     */
    public synchronized void ensureLoaded() {
        if (valid) {
            return;
        }
        if (loader != null) {
            loader.run();
        }
        stamp++;
        valid = true;
    }

    /** Takes a new reading of the profile; the stamp moves on, so older readings no longer match. */
    public synchronized void update(long frequency, long offset, long revision) {
        profile = new Profile(frequency, offset);
        settings = new Settings(revision);
        stamp++;
        valid = true;
    }

    /** The current values as a reading of their own. */
    public synchronized ProfileState snapshot() {
        return new ProfileState(valid, stamp, profile, settings);
    }
}
