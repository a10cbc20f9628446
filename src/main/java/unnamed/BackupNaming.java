package unnamed;

/**
 * Names the backups the logbook takes before it changes a QSO: the UTC date and time of the
 * change, yyyyMMdd-HHmmss, as the other backup files carry their timestamp.
 */
public final class BackupNaming {

    public String backupNameFor(long nowMillis) {
        return DateUtils.format(DateUtils.compactDateFormatter, nowMillis) + "-"
                + DateUtils.format(DateUtils.timeFormatter, nowMillis);
    }
}
