package unnamed;

/** Immutable state; {@code ready} is derived from the enabled flag and the settings. */
public final class ClubLogSyncState
{
    public ClubLogSyncState(
        final boolean enabled,
        final LocalBook settings,
        final QrzCounts progress
    ) {
        this.enabled = enabled;
        this.settings = settings;
        // ready is false whenever settings is null, so passing null settings is allowed.
        this.ready = enabled && settings != null && settings.isHot;
        this.progress = progress;
    }

    public final boolean enabled;
    public final LocalBook settings;
    public final boolean ready;
    public final QrzCounts progress;

}
