package unnamed;

/**
 * The saved LoTW report access of the operator panel: the report login and the status of its last
 * check, read from the LoTW settings through the report-access reader of ReceiveWindowHistory.
 */
public final class CachedPreferences {
    public final SettingsStore store;
    /** The LoTW service's support object that the panel hands the upload manager too. */
    public final AppSupport cache;
    public final ReceiveWindowHistory access;

    public CachedPreferences(SettingsStore store, AppSupport cache) {
        this.store = store;
        this.cache = cache;
        this.access = new ReceiveWindowHistory(store, (PasswordKeys) null);
    }

    /** The saved LoTW report login; "" when none is saved. */
    public String savedLogin() {
        return access.readLotwLogin();
    }

    /** The report-access status line for the station (its callsign) the check must match. */
    public String accessStatus(String station) {
        return access.describeLotwStatus(station);
    }
}
