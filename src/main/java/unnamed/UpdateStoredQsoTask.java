package unnamed;

/**
 * Rewrites one stored QSO row in place (kind 1, the manual QSO edit), inside the caller's write
 * transaction, and gives the number of rows changed as an Integer: 1 when the row was there, 0
 * when it vanished since it was read. The values are bound by the DAO's QSO insert adapter, in
 * the same column order as its insert, and the row is found by its id (?1).
 */
public final class UpdateStoredQsoTask implements Executable {
    public static final String UPDATE_QSO =
            "UPDATE OR ABORT `operator_qsos` SET `id` = ?1,`importIdentity` = ?2,`callsign` = ?3,`qsoStartMillis` = ?4,`qsoEndMillis` = ?5,`contactEstablishedMillis` = ?6,`contactTimeSource` = ?7,`mode` = ?8,`adifMode` = ?9,`adifSubmode` = ?10,`loggedBand` = ?11,`band` = ?12,`frequencyHz` = ?13,`gridSquare` = ?14,`myGridSquare` = ?15,`rstSent` = ?16,`rstReceived` = ?17,`contactState` = ?18,`contactCounty` = ?19,`contactCountry` = ?20,`contactDxcc` = ?21,`stationCallsign` = ?22,`theirPotaPark` = ?23,`theirPotaActivator` = ?24,`activityKind` = ?25,`activitySessionId` = ?26,`myActivityReference` = ?27,`myPotaLocation` = ?28,`theirSotaSummit` = ?29,`theirPotaLocation` = ?30,`theirSotaActivator` = ?31,`includePotaReferenceInComment` = ?32,`imported` = ?33,`localCommitMillis` = ?34 WHERE `id` = ?1";

    public final OperatorDao dao;
    public final StoredQso stored;
    public final int kind;

    public UpdateStoredQsoTask(OperatorDao dao, StoredQso stored, int kind) {
        this.dao = dao;
        this.stored = stored;
        this.kind = kind;
    }

    @Override
    public Object execute(Object input) {
        Database connection = (Database) input;
        SqlStatement statement = connection.prepare(UPDATE_QSO);
        try {
            dao.referenceInsert.bind(statement, stored);
            statement.step();
        } catch (Throwable error) {
            OperatorUtils.closeFinally(statement, error);
            throw error;
        }
        OperatorUtils.closeFinally(statement, null);
        SqlStatement changes = connection.prepare("SELECT changes()");
        int changed;
        try {
            changes.step();
            changed = (int) changes.getLong(0);
        } catch (Throwable error) {
            OperatorUtils.closeFinally(changes, error);
            throw error;
        }
        OperatorUtils.closeFinally(changes, null);
        return changed;
    }
}
