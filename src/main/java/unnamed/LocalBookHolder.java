/*
 * Keeps upload-state records for QSOs in the active QRZ logbook and a stored list of ignored
 * stations, both persisted through the OperatorDao store. Lookups go straight to the store inside
 * synchronized methods, while batch work is wrapped in WorkTask objects and passed to
 * database.submit. A record is first built by createRecord or prepareRecord. markAccepted,
 * markVerified, markBlocked and scheduleRetry each then insert a new QrzSyncRecord copied from the
 * current one with some fields changed, and describeStatus turns a record into display text.
 * syncCatalog and buildCatalog convert between TimedCallsign items and stored
 * OperatorStationIgnore rows, and buildCatalog writes its filtered result back through
 * syncCatalog.
 */
package unnamed;

import app.belleto.app.OperatorDataDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public final class LocalBookHolder
{
    public final OperatorDataDatabase database;
    /**
     * DAO that every lookup and record insert goes through; the one-argument constructor takes it
     * from database.operatorDao(), the two-argument one uses whatever store it is given.
     */
    public final OperatorDao store;
    /** The same database, seen as the scheduler that batch work is handed to. */
    public final Scheduler scheduler;

    public LocalBookHolder( OperatorDataDatabase database ) { this.database = database; this.store = database.operatorDao(); this.scheduler = database; }

    /**
     * Lets a caller supply a separate DAO while submitted work still goes to the database; in both
     * constructors scheduler is the database itself.
     */
    public LocalBookHolder( OperatorDataDatabase database, OperatorDao store ) { this.database = database; this.store = store; this.scheduler = database; }

    /** Runs the task in a database transaction and returns its result. */
    public Object submit( Accessor task ) { return this.database.submit( task ); }

    public SqlDatabase openHelper() { return this.database.openHelper(); }

    /** The ignore list is stored in the same catalog that buildCatalog reads back. */
    public void saveIgnoredStations( List stations ) { syncCatalog( stations ); }

    /** Drops the binding to the active QRZ logbook, so that it has to be validated again. */
    public synchronized void resetBinding()
    {
        // With no active session nothing is queued; otherwise the session's id is passed on to
        // clearForCallsign.
        LocalBook book = this.store.findActiveSession();
        if ( book != null ) clearForCallsign( book.id );
    }

    public synchronized QrzSyncRecord findRecord( String sessionKey, String recordId ) { return this.store.findOperatorEntry( sessionKey, recordId ); }

    public synchronized List getRecordsFor( String sessionKey )
    {
        // The blocking query result is copied into a new list and wrapped read-only, so callers
        // cannot modify it and later changes to the query's list do not show through.
        return Collections.unmodifiableList( new ArrayList( ( List ) AdifLotwUtils.performBlocking( this.store.db, true, false, new DaoQueryTask( 7, sessionKey ) ) ) );
    }

    public synchronized StoredQso findEntry( String recordId ) { return this.store.findEntityByKey( recordId ); }

    public synchronized LocalBook getActiveLogbook() { return this.store.findActiveSession(); }

    /**
     * Rebuilds the whole ignore list. Each non-null TimedCallsign with a non-empty callsign
     * becomes an OperatorStationIgnore, with scope 1, 2 and 3 mapped to TIMED, ACTIVATION and
     * PERMANENT. If the same callsign appears twice in the input, both entries are kept.
     */
    public void syncCatalog( List callsigns )
    {
        List entries = new ArrayList();
        HashSet current = new HashSet();
        for ( Object item : callsigns )
        {
            TimedCallsign entry = ( TimedCallsign ) item;
            if ( entry == null || entry.callsign.isEmpty() ) continue;
            String kind;
            switch ( entry.scope )
            {
                case 1: kind = "TIMED"; break;
                case 2: kind = "ACTIVATION"; break;
                case 3: kind = "PERMANENT"; break;
                // throw null raises a NullPointerException, so an unknown scope aborts the sync
                // before anything is read back or submitted.
                default: throw null;
            }
            entries.add( new OperatorStationIgnore( entry.callsign, kind, entry.expiresAt, entry.activation ) );
            current.add( entry.callsign );
        }
        // Stored entries that are not replaced and not valid are carried over unchanged
        List existing = ( List ) AdifLotwUtils.performBlocking( this.store.db, true, false, new DatabaseQuery3( 5 ) );
        for ( Object entryObj : existing )
        {
            OperatorStationIgnore entry = ( OperatorStationIgnore ) entryObj;
            if ( entry != null && !current.contains( entry.callsign ) && !isUploadable( entry ) ) entries.add( entry );
        }
        // Nothing is written until this point; the assembled list and this holder go to a
        // SettingsTask that is submitted to the database.
        this.database.submit( new WorkTask( 7, new SettingsTask( 4, this, entries ) ) );
    }

    /**
     * Reads every stored ignore row, keeps those that isUploadable accepts, and turns each into a
     * TimedCallsign. The map is filled by callsign, so a later entry replaces an earlier one with
     * the same callsign. The result of pruneExpired(now) is written back through syncCatalog
     * before the map is returned.
     */
    public IgnoreMap buildCatalog( long now )
    {
        ArrayList parsed = new ArrayList();
        List existing = ( List ) AdifLotwUtils.performBlocking( this.store.db, true, false, new DatabaseQuery3( 5 ) );
        for ( Object obj : existing )
        {
            OperatorStationIgnore entry = ( OperatorStationIgnore ) obj;
            if ( !isUploadable( entry ) ) continue;
            try { parsed.add( new TimedCallsign( RadioUtil.parseScope( entry.scope ), entry.untilMillis, entry.callsign, entry.activitySessionId ) ); }
            catch ( IllegalArgumentException ignored ) { }
        }
        IgnoreMap map = new IgnoreMap( 6 );
        for ( Object entryObj : parsed )
        {
            TimedCallsign entry = ( TimedCallsign ) entryObj;
            // Example: a scope-1 entry whose expiresAt is 1000 is dropped when now is 1000,
            // because expiry is tested with <=; a scope-2 entry needs a non-empty activation.
            if ( entry == null || entry.callsign.isEmpty()
                    || ( entry.scope == 1 && entry.expiresAt <= now )
                    || ( entry.scope == 2 && entry.activation.isEmpty() ) ) continue;
            map.entries.put( entry.callsign, entry );
        }
        syncCatalog( map.pruneExpired( now ) );
        return map;
    }

    /**
     * Inserts exactly one record for a saved QSO, testing in this order: a deleted-flag QSO
     * becomes BASELINED with IMPORTED_LOCAL_ONLY; a QSO that shouldUpload rejects with the lock
     * respected becomes BASELINED with ACTIVITY_EXCLUDED; a callsign mismatch becomes BLOCKED;
     * otherwise state 2 makes createRecord call prepareRecord.
     */
    public void recordLocal( StoredQso qso, LocalBook session, long now )
    {
        OperatorDao dao = this.store;
        if ( qso.deletedFlag ) { dao.insertOperatorEntry( createRecord( qso, session, 1, "IMPORTED_LOCAL_ONLY", "Imported QSO retained locally.", now ) ); return; }
        if ( !shouldUpload( qso, false ) ) { dao.insertOperatorEntry( createRecord( qso, session, 1, "ACTIVITY_EXCLUDED", "This activation excluded QRZ uploads.", now ) ); return; }
        if ( !callsignMatches( qso, session ) ) { dao.insertOperatorEntry( mismatchRecord( qso, session, now ) ); return; }
        dao.insertOperatorEntry( createRecord( qso, session, 2, "", "", now ) );
    }

    /**
     * Adds the ADIF and JSON payloads to a record that lacks them. A record that already has both
     * is returned unchanged. An attempted record is marked BLOCKED for review instead, and the
     * stored row is read back. In every other case, the id, remote id, time, attempt flag and
     * retry count stay from current, while state, reason and payloads come from a fresh
     * prepareRecord.
     */
    public synchronized QrzSyncRecord refreshRecord( QrzSyncRecord current, QsoRecord2 qso, long now )
    {
        if ( !current.adif.isEmpty() && !current.qsoJson.isEmpty() ) return current;
        if ( current.uploadAttempted )
        {
            markBlocked( current, "LEGACY_ATTEMPT_REVIEW", "QRZ's earlier upload attempt has no saved matching identity. Review this QSO before retrying.", now );
            return this.store.findOperatorEntry( current.qsoId, current.logbookId );
        }
        LocalBook session = this.store.findSessionById( current.logbookId );
        // Without its logbook row the record cannot be prepared, so it is returned as it was.
        if ( session == null ) return current;
        QrzSyncRecord prepared = prepareRecord( qso, session, now );
        QrzSyncRecord refreshed = new QrzSyncRecord( current.qsoId, current.logbookId, prepared.state, current.remoteLogId, prepared.reasonCode, prepared.reasonText, current.qsoTime, current.uploadAttempted, current.retryCount, now, prepared.adif, prepared.qsoJson );
        this.store.insertOperatorEntry( refreshed );
        return refreshed;
    }

    /**
     * Upload is allowed when neither the QSO's mode nor the session found by the QSO's dxcc key
     * names a program. Otherwise the session must exist, and it must have flagI set, or have flagJ
     * unset when ignoreUploadLock is true. Example: a program-aware session with both flags false
     * uploads only when ignoreUploadLock is true.
     */
    public boolean shouldUpload( StoredQso qso, boolean ignoreUploadLock )
    {
        MessageMode mode = MessageMode.parse( qso.modeGroup );
        ConfigSnapshot2 session = this.store.findSessionByKey( qso.dxcc );
        boolean programAwareSession = false;
        if ( session != null )
        {
            // A spec that ProgramId rejects counts as not program-aware instead of failing the
            // check.
            try { programAwareSession = ProgramId.of( session.rawSpec ) != null; } catch ( IllegalArgumentException ignored ) { }
        }
        // The session row's flagI is qrzLogbookEnabled and flagJ qrzLogbookSelectionSet: a
        // selection the operator has set locks the upload choice.
        return ( mode.program == null && !programAwareSession ) || ( session != null && ( session.flagI || ( ignoreUploadLock && !session.flagJ ) ) );
    }

    public synchronized void enqueueUpload( QsoRecord2 qso, long now )
    {
        // A QSO with no record id is never queued, and nothing is queued when no logbook is
        // active.
        if ( qso.recordId.isEmpty() ) return;
        LocalBook session = this.store.findActiveSession();
        if ( session != null ) this.database.submit( new WorkTask( 7, new TaskRunnable6( this, qso, session, now, 9 ) ) );
    }

    public synchronized void pushAll( long now )
    {
        LocalBook session = this.store.findActiveSession();
        if ( session != null ) this.database.submit( new WorkTask( 7, new UiUpdate( this, session, now, 17 ) ) );
    }

    public synchronized void sendDeferred( QsoRecord2 qso, long now )
    {
        // This runs only when no logbook is active: it returns early if one is active, if the
        // record id is empty, or if no stored entity matches the id.
        if ( qso.recordId.isEmpty() || this.store.findActiveSession() != null ) return;
        StoredQso stored = this.store.findEntityByKey( qso.recordId );
        if ( stored != null )
            this.database.submit( new WorkTask( 7, new UiUpdate( this, stored, now, 16 ) ) );
    }

    public synchronized void notifyChanged()
    {
        OperatorDao dao = this.store;
        this.database.submit( new WorkTask( 6, new WorkDbCallable( 2, dao ) ) );
    }

    public synchronized void clearForCallsign( String callsign )
    {
        this.database.submit( new WorkTask( 7, new RadioTask( 9, this, callsign ) ) );
    }

    public synchronized void saveLogbook( DecoderCore settings, boolean forceConfigure, boolean preserveExisting, long now )
    {
        // Identity is checked before anything is queued, so the caller gets the
        // IllegalArgumentException directly rather than from the queued task.
        if ( !settings.hasValidIdentity() ) throw new IllegalArgumentException( "Validated QRZ logbook metadata is required." );
        this.database.submit( new WorkTask( 7, new QsoSyncTask( this, settings, now, forceConfigure, preserveExisting ) ) );
    }

    /**
     * Validation errors take priority, and only the first message is kept. After that, ADIF
     * conversion, ADIF validation and JSON conversion run in order. The result is PENDING with an
     * empty reason code when there is no error. Otherwise it is BLOCKED with LOCAL_QSO_INVALID and
     * empty payloads. Either way it starts unattempted with zero retries.
     */
    public QrzSyncRecord prepareRecord( QsoRecord2 qso, LocalBook session, long now )
    {
        String error = "";
        String adif = "";
        String json = "";
        List errors = AdifParser.validateRecord( qso, 0L );
        if ( !errors.isEmpty() ) error = "Saved QSO is invalid: " + ( String ) errors.get( 0 );
        else
        {
            try
            {
                adif = AdifLotwUtils.toAdif( qso );
                RuntimeServiceHub.validateAdif( adif );
                json = qso.toJson().toString();
            }
            catch ( Exception | LinkageError exception )
            {
                // LinkageError is caught too; both payloads are cleared so a failure partway
                // through never leaves partial ADIF or JSON in the record.
                error = CodeUtils.appendExceptionName( "QRZ cannot prepare this saved QSO: ", exception );
                adif = "";
                json = "";
            }
        }
        return new QrzSyncRecord( qso.recordId, session.id, error.isEmpty() ? "PENDING" : "BLOCKED", "", error.isEmpty() ? "" : "LOCAL_QSO_INVALID", error, qso.startMillis, false, 0, now, error.isEmpty() ? adif : "", error.isEmpty() ? json : "" );
    }

    public static boolean callsignMatches( StoredQso qso, LocalBook session )
    {
        // Compares qso.county with session.ownerCallsign after normalizeUpper on both.
        return BelletoUtils.normalizeUpper( qso.county ).equals( BelletoUtils.normalizeUpper( session.ownerCallsign ) );
    }

    public QrzSyncRecord mismatchRecord( StoredQso qso, LocalBook session, long now )
    {
        // State 5 makes this a BLOCKED record with reason code CALLSIGN_MISMATCH and a message
        // naming both callsigns.
        return createRecord( qso, session, 5, "CALLSIGN_MISMATCH", CodeUtils.appendTwo( new StringBuilder( "Station callsign " ).append( qso.county ).append( " does not match QRZ logbook " ), session.ownerCallsign, ". Create a matching QRZ logbook or export ADIF." ), now );
    }

    // A stored entry is valid only when already normalized and consistent with its scope
    public static boolean isUploadable( OperatorStationIgnore entry )
    {
        // A row is rejected if any field is null, if its scope does not parse, or if a field is
        // not already in normal form. The callsign must equal its non-empty base callsign, the
        // session id must equal normalizeKey of itself, and untilMillis must not be negative.
        if ( entry == null || entry.callsign == null || entry.scope == null || entry.activitySessionId == null ) return false;
        int scope;
        try { scope = RadioUtil.parseScope( entry.scope ); }
        catch ( IllegalArgumentException ignored ) { return false; }
        String base = BelletoUtils.pickBaseCallsign( entry.callsign );
        long expire = Math.max( 0L, entry.untilMillis );
        String action = IgnoreMap.normalizeKey( entry.activitySessionId );
        if ( base.isEmpty() || !base.equals( entry.callsign ) || !action.equals( entry.activitySessionId )
                || expire != entry.untilMillis ) return false;
        // The first scope needs a positive expiry and no session id, the second needs no expiry
        // and a session id other than NORMAL, and the third needs neither. Example: a first-scope
        // row with untilMillis 0 is rejected.
        switch ( CodeUtils.zeroBasedIndex( scope ) )
        {
            case 0: return entry.untilMillis > 0L && entry.activitySessionId.isEmpty();
            case 1: return entry.untilMillis == 0L && !entry.activitySessionId.isEmpty() && !"NORMAL".equals( entry.activitySessionId );
            case 2: return entry.untilMillis == 0L && entry.activitySessionId.isEmpty();
        }
        return false;
    }

    public synchronized void markVerified( QrzSyncRecord current, String remoteId, String remoteBizcal, long now )
    {
        // The VERIFIED copy puts remoteId in the reason-code slot and remoteBizcal in the
        // reason-text slot, and sets uploadAttempted to true.
        this.store.insertOperatorEntry( new QrzSyncRecord( current.qsoId, current.logbookId, "VERIFIED", current.remoteLogId, remoteId, remoteBizcal, current.qsoTime, true, current.retryCount, now, current.adif, current.qsoJson ) );
    }

    public synchronized void markBlocked( QrzSyncRecord current, String remoteId, String error, long now )
    {
        // The BLOCKED copy keeps uploadAttempted and retryCount as they were, so blocking alone
        // does not count as an attempt.
        this.store.insertOperatorEntry( new QrzSyncRecord( current.qsoId, current.logbookId, "BLOCKED", current.remoteLogId, remoteId, error, current.qsoTime, current.uploadAttempted, current.retryCount, now, current.adif, current.qsoJson ) );
    }

    public synchronized void markAccepted( QrzSyncRecord current, String localBizcal, long now )
    {
        // remoteLogId is replaced by localBizcal and both reasons are cleared. The retry count is
        // raised to at least 1, so 0 becomes 1 and 3 stays 3.
        this.store.insertOperatorEntry( new QrzSyncRecord( current.qsoId, current.logbookId, "INSERT_ACCEPTED", localBizcal, "", "", current.qsoTime, true, Math.max( 1, current.retryCount ), now, current.adif, current.qsoJson ) );
    }

    public void scheduleRetry( QrzSyncRecord current, String error, boolean counted, long now )
    {
        // The state is kept and the reason code becomes QRZ_RETRY; the count rises only when
        // counted is true, so 2 stays 2 for an uncounted retry. describeStatus shows a pending
        // record with count above 0 as Retry scheduled.
        QrzSyncRecord delayed = new QrzSyncRecord( current.qsoId, current.logbookId, current.state, current.remoteLogId, "QRZ_RETRY", error, current.qsoTime, current.uploadAttempted, current.retryCount + ( counted ? 1 : 0 ), now, current.adif, current.qsoJson );
        this.store.insertOperatorEntry( delayed );
    }

    public QrzSyncRecord createRecord( StoredQso qso, LocalBook session, int state, String localBizcal, String remoteBizcal, long now )
    {
        // State 2 is passed to prepareRecord, so its outcome can still be BLOCKED. States 1 and 3
        // to 5 get fixed status names and empty payloads, and any other state throws
        // NullPointerException.
        if ( state == 2 ) { QsoRecord2 converted = qso.toQso(); return prepareRecord( converted, session, now ); }
        String status;
        switch ( state )
        {
            case 1: status = "BASELINED"; break;
            case 2: status = "PENDING"; break;
            case 3: status = "INSERT_ACCEPTED"; break;
            case 4: status = "VERIFIED"; break;
            case 5: status = "BLOCKED"; break;
            default: throw null;
        }
        return new QrzSyncRecord( qso.callsign, session.id, status, "", localBizcal, remoteBizcal, qso.startMillis, false, 0, now, "", "" );
    }

    public static String describeStatus( QrzSyncRecord record )
    {
        String remote = record.reasonText;
        String status;
        // reasonText follows the status after a middle dot when it is present. Example: a pending
        // record with retryCount 1 and reason timeout reads Retry scheduled · timeout. The
        // verified branch ignores reasonText.
        switch ( CodeUtils.zeroBasedIndex( EnumCodes.parseLogbookState( record.state ) ) )
        {
            case 0: return remote.isEmpty() ? "Local only" : "Local only \u00b7 " + remote;
            case 1:
                status = record.retryCount > 0 ? "Retry scheduled" : "Pending upload";
                return remote.isEmpty() ? status : CodeUtils.concatThree( status, " \u00b7 ", remote );
            case 2: return remote.isEmpty() ? "Accepted \u00b7 verification pending" : "Accepted \u00b7 " + remote;
            case 3: return "REMOTE_HISTORY".equals( record.reasonCode ) ? "Present on QRZ \u00b7 history imported" : "Verified";
            case 4: return "Blocked" + ( remote.isEmpty() ? "" : " \u00b7 " + remote );
        }
        // For any index outside 0 to 4, raiseStateMessage is called, and null is returned if that
        // call returns.
        SpotClient.raiseStateMessage( "Unknown QRZ logbook state." );
        return null;
    }

    public static QsoRecord2 parseSnapshot( QrzSyncRecord record )
    {
        String rawJson = record.qsoJson;
        // Empty JSON, a parse failure or a recordId that differs from qsoId all give null, so a
        // stale snapshot is never returned.
        if ( !rawJson.isEmpty() )
            try
            {
                QsoRecord2 snapshot = QsoRecord2.fromJson( new JSONObject( rawJson ) );
                return snapshot != null && record.qsoId.equals( snapshot.recordId ) ? snapshot : null;
            }
            catch ( Exception ignored ) { }
        return null;
    }
}
