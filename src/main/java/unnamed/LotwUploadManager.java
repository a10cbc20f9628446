/*
 * Drives LoTW delivery for the configured station. upload drains queued receipts: each is signed
 * through the TQSL store, stored as ATTEMPTED, sent, and then stored with its outcome. retryReport
 * matches sent receipts against a fetched LoTW report and marks them accepted or confirmed.
 * refreshStatusMap rebuilds an unmodifiable per-record status-text map and a counter summary,
 * which readers take without the lock. The static LOCK serializes upload, retryReport,
 * clearLocalStatus and the setup step of scheduleUpload. When delivery is switched off or setup
 * fails, the two unique work names are cancelled and the map is refreshed. History-import methods
 * first check that the stored web login matches the current station, then hand writes to the
 * database as StoreTask objects.
 */
package unnamed;

import app.belleto.app.LotwReportWorker;
import app.belleto.app.OperatorDataDatabase;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates LoTW uploads, report verification and the local status summary
 * behind one shared lock.
 */
public final class LotwUploadManager
{
    /**
     * Static, so every instance shares one lock. It is fair, so callers blocked in lock() get it
     * in arrival order. The plain tryLock() used by upload and retryReport does not honour
     * fairness; it takes a free lock at once or returns false.
     */
    public static final ReentrantLock LOCK=new ReentrantLock(true);
    public final SettingsStore stateStore;
    public final LocalCacheStore tqslStore;
    public final OperatorDataDatabase database;
    public final OperatorDao qsoDao;
    public final LotwUploader lotwClient;
    public final AppSupport lotwService;
    public final SettingsStore credentialStore;
    public final DrainWorkScheduler workScheduler;
    public final MessageChannel logger;
    /**
     * Stays null until the first refreshStatusMap, and syncStatusText shows "Checking status"
     * until then. The map is keyed by record id. It is replaced as a whole and never changed in
     * place, so a reader holding one reference always sees a consistent map.
     */
    public volatile Map statusByCall;
    /**
     * Starts disabled, with an empty callsign and every counter at zero; each refreshStatusMap
     * replaces it. scheduleUpload reads pending from it after releasing the lock.
     */
    public volatile LotwUploadSummary summary=
            new LotwUploadSummary(false,"","", 0, 0, 0, 0, 0, 0);
    /**
     * qsoDao is taken from the database once here, and every later query goes through its db
     * handle.
     */
    public LotwUploadManager(SettingsStore stateStore,LocalCacheStore tqslStore,OperatorDataDatabase database,LotwUploader lotwClient,DrainWorkScheduler workScheduler,MessageChannel logger,SettingsStore credentialStore,AppSupport lotwService)
    {this.stateStore=stateStore;this.tqslStore=tqslStore;this.database=database;qsoDao=database.operatorDao();this.lotwClient=lotwClient;this.credentialStore=credentialStore;this.lotwService=lotwService;this.workScheduler=workScheduler;this.logger=logger;}
    public final void refreshStatusMap()
    {
        // When delivery has no callsign, the report-login key is used for counting. If loading it
        // fails, counting is skipped and every counter stays zero, but the text map below is still
        // built, because its query takes no callsign.
        LotwDeliveryState settings=stateStore.loadLotwDelivery();
        String call=settings.callsign;
        if(call.isEmpty())try{call=(String)credentialStore.loadLotwReportCredentials().key;}
        catch(Exception ignored){call="";}
        Map<String,String> callSync=new LinkedHashMap<>();
        // The counters do not follow the status names one to one. ACCEPTED and SUBMITTED add to
        // ready, and ACCEPTED_BY_LOTW adds to submitted. For example, receipts PENDING, SUBMITTED,
        // UNCERTAIN and ACCEPTED_BY_LOTW give pending 1, ready 1, review 1 and submitted 1.
        // Unknown statuses are counted nowhere.
        int pending=0,ready=0,submitted=0,confirmed=0,review=0,blocked=0;
        if(!call.isEmpty())
        {
            for(SweepStatus receipt:(List<SweepStatus>)AdifLotwUtils.runInDatabase(
                    qsoDao.db,true,false,new SyncQueryTask(13,call)))
            {
                // A switch on a String throws NullPointerException for a null status, which ends
                // the refresh before anything is published.
                switch(receipt.status)
                {
                    case "PENDING":
                        ++pending;break;
                    case "BLOCKED":
                        ++blocked;break;
                    case "ATTEMPTED":
                    case "UNCERTAIN":
                        ++review;break;
                    case "ACCEPTED":
                    case "SUBMITTED":
                        ++ready;break;
                    case "ACCEPTED_BY_LOTW":
                        ++submitted;break;
                    case "CONFIRMED":
                        ++confirmed;break;
                    default:
                        break;
                }
            }
        }
        for(LotwSyncRecord sync:(List<LotwSyncRecord>)AdifLotwUtils.runInDatabase(
                qsoDao.db,true,false,new ReadOperatorQueries(16)))
        {
            String text;
            // Turns each sync record into the row text. Notes are appended after " · ". A nonzero
            // confirmedFlag changes the CONFIRMED and ACCEPTED_BY_LOTW wording to "history
            // imported". For example, SUBMITTED with note "x" becomes "Submitted to LoTW ·
            // verification pending · x". Unknown statuses fall back to "Local only".
            switch(sync.status)
            {
                case "PENDING":
                    text="Pending";break;
                case "ACCEPTED":
                case "SUBMITTED":
                    text=sync.note.isEmpty()?
                            "Submitted to LoTW · verification pending":
                            "Submitted to LoTW · verification pending · ".concat(sync.note);
                    break;
                case "CONFIRMED":
                    text=sync.confirmedFlag==0?
                            "Confirmed by LoTW":
                            "Confirmed on LoTW · history imported";
                    break;
                case "BLOCKED":
                    text=sync.note.isEmpty()?"Blocked":
                            CodeUtils.concat("Blocked"," · ",sync.note);
                    break;
                case "ACCEPTED_BY_LOTW":
                    text=sync.confirmedFlag==0?
                            "Accepted by LoTW":
                            "Present on LoTW · history imported";
                    break;
                case "ATTEMPTED":
                case "UNCERTAIN":
                    text=sync.note.isEmpty()?"Needs review":
                            CodeUtils.concat("Needs review"," · ",sync.note);
                    break;
                default:
                    text="Local only";
            }
            // When a record id appears more than once, the later record's text overwrites the
            // earlier one.
            callSync.put(sync.recordId,text);
        }
        // The copy rejects null ids or texts with NullPointerException. That happens before
        // publishing, so statusByCall keeps its previous map.
        Map<String,String> statuses=new HashMap<>(callSync.size());
        for(Map.Entry<String,String> entry:callSync.entrySet())
        {statuses.put(Objects.requireNonNull(entry.getKey()),
                Objects.requireNonNull(entry.getValue()));}
        statuses=Collections.unmodifiableMap(statuses);
        // The map and the summary are two separate volatile writes, so for a moment a reader can
        // see the new map alongside the old summary.
        statusByCall=statuses;
        // The summary carries the delivery callsign, not the fallback login key used for counting
        // above.
        summary=new LotwUploadSummary(settings.enabled,settings.callsign,
                settings.checkedAt,pending,ready,submitted,confirmed,
                review,blocked);
    }
    public final String syncStatusText(String recordId)
    {
        // Reads the volatile field once, so the null check and the lookup work on the same map.
        // Ids missing from the map read as "Local only".
        Map statuses=statusByCall;
        if(statuses==null)
            return "Checking status";
        return (String)statuses.getOrDefault(recordId,"Local only");
    }
    /** The status text of one QSO, as the logbook rows show it. */
    public final String qsoStatus(String recordId)
    {return syncStatusText(recordId);}
    /**
     * Same result as qsoStatus and syncStatusText.
     */
    public final String statusFor(String recordId)
    {return syncStatusText(recordId);}
    /** Delivery is switched on for a station. */
    /** Stops delivery before the backup is replaced (the import's save step); true once stopped. */
    public final boolean isConfigured()
    {return clearLocalStatus();}
    /** Switches delivery off; true when it was on. */
    public final boolean stopUploads()
    {return clearLocalStatus();}
    /** The upload run of the background worker; see upload for the result codes. */
    public final int drainUploads(long now)
    {return upload(now);}
    /** Whether the QSO's activation lets it go to LoTW. */
    public final boolean isUploadable(StoredQso qso)
    {return isSessionEnabled(qso);}
    /**
     * Holds LOCK so it cannot interleave with a running upload or retry. Being reentrant, it can
     * also run from a thread that already holds the lock.
     */
    public final boolean clearLocalStatus()
    {
        LOCK.lock();
        try
        {
            // An empty reason is recorded. Pending work is cancelled only when the store reports a
            // change, but the map is refreshed either way.
            boolean cleared=stateStore.recordDeliveryFailure("");
            if(cleared)cancelPendingWork();
            refreshStatusMap();
            return cleared;
        }
        finally
        {LOCK.unlock();}
    }
    /**
     * Does not take LOCK. Each unique name is cancelled in its own try, so if the first cancel
     * fails the second still runs. Failures are only published to the logger, never thrown.
     */
    public final void cancelPendingWork()
    {
        WorkManagerImpl workManager=workScheduler.workManager;
        try
        {workManager.cancelUnique("lotw-drain-v1");}
        catch(RuntimeException|LinkageError error)
        {logger.publish("LOTW|event=UPLOAD_CANCEL_FAILED|error=".concat(
                error.getClass().getSimpleName()));}
        try
        {workManager.cancelUnique("lotw-report-verification-v1");}
        catch(RuntimeException|LinkageError error)
        {logger.publish("LOTW|event=REPORT_CANCEL_FAILED|error=".concat(
                error.getClass().getSimpleName()));}
    }
    public final SessionEntry checkWebReportAccess()
            throws GeneralSecurityException
    {
        SessionEntry settings=credentialStore.loadLotwReportCredentials();
        // The current station value is uppercased with normalizeUpper before the comparison. A
        // mismatch throws before any stored data is read.
        if(!settings.matches(BelletoUtils.normalizeUpper(logger.takeMessage())))
            throw new GeneralSecurityException(
                    "LoTW web report access must be checked for the current station.");
        return settings;
    }
    /**
     * The saved LoTW history checkpoint of the current station's web login, or null when none is
     * saved. Throws when the stored login does not belong to the current station.
     */
    public final LotwHistoryProgress loadCheckpoint()
            throws GeneralSecurityException
    {
        // Throws before any database read when the login belongs to another station.
        SessionEntry settings=checkWebReportAccess();
        String callsign=(String)settings.key;
        return (LotwHistoryProgress)AdifLotwUtils.runInDatabase(qsoDao.db,true,false,
                new SyncStatementTask(8,callsign,LotwHistoryProgress.keyFor((String)settings.client,callsign)));
    }
    /**
     * The date a paused history import resumes through, or "" when nothing is saved or the import
     * already reached the start of the history (saved as 1899-12-31).
     */
    public final String checkpointLabel(LotwHistoryProgress progress)
    {
        // A null progress, a null or blank date, or the sentinel start-of-history date all give
        // "". Otherwise the date comes back trimmed.
        if(progress==null||progress.nextDate==null)
            return "";
        String date=progress.nextDate.trim();
        if(date.isEmpty()||date.equals("1899-12-31"))
            return "";
        return date;
    }
    /** The web report login of the current station, checked as checkWebReportAccess does. */
    public final SessionEntry openSession()
            throws GeneralSecurityException
    {return checkWebReportAccess();}
    /** The date the history import of this login resumes through, or "" (see checkpointLabel). */
    public final String resumePoint(SessionEntry session)
    {
        // Unlike loadCheckpoint, this does not check the login against the current station; it
        // reads the checkpoint for whatever session it is given.
        String owner=(String)session.key;
        return checkpointLabel((LotwHistoryProgress)AdifLotwUtils.runInDatabase(qsoDao.db,true,false,
                new SyncStatementTask(8,owner,LotwHistoryProgress.keyFor((String)session.client,owner))));
    }
    /**
     * Writes through the same owner and subject key that the checkpoint reads use, but runs the
     * task with the opposite pair of flags.
     */
    public final void refreshReportStatus(SessionEntry settings)
    {
        String owner=(String)settings.key;
        String subject=LotwHistoryProgress.keyFor(
                (String)settings.client,owner);
        AdifLotwUtils.runInDatabase(qsoDao.db,false,true,
                new SyncStatementTask(13,owner,subject));
    }
    public final String reportStatus(SessionEntry settings)
    {
        String owner=(String)settings.key;
        String subject=LotwHistoryProgress.keyFor(
                (String)settings.client,owner);
        LotwHistoryProgress current=(LotwHistoryProgress)AdifLotwUtils.runInDatabase(
                qsoDao.db,true,false,new SyncStatementTask(8,owner,subject));
        if(current==null)
            return "";
        // Returns nextDate as stored, untrimmed and possibly null, unlike checkpointLabel, which
        // trims it and maps blanks and the sentinel to "".
        return current.nextDate;
    }
    public final List fetchLotwHistory(SessionEntry settings,
                                       String startDate,String endDate)
            throws GeneralSecurityException,LotwReportException
    {
        // This check compares the raw current-station value, without normalizeUpper.
        if(!settings.matches(logger.takeMessage()))
            throw new GeneralSecurityException(
                    "Station Setup changed during LoTW history import.");
        String username=(String)settings.client;
        String password=(String)settings.name;
        String callsign=(String)settings.key;
        String start=startDate;
        String end=endDate;
        // Both bounds must be four-two-two digit strings, and start must not sort after end. With
        // fixed-width digits, string order equals date order. Any failure throws
        // LotwReportException(1) before a network call.
        if(start==null||end==null||!start.matches("\\d{4}-\\d{2}-\\d{2}")||!end.matches("\\d{4}-\\d{2}-\\d{2}")||
                start.compareTo(end)>0)throw new LotwReportException(1);
        // Asks the report for the operator's own details and the QSL details along with each QSO.
        String query="&qso_mydetail=yes&qso_qsldetail=yes";
        return lotwService.fetchLotwReport(username,password,callsign,"",start,end,query,true);
    }
    /**
     * Drains queued LoTW uploads. Returns 1 when nothing is left, 2 when work
     * remains or should be retried, 3 when delivery is off or blocked and 4
     * when another sync holds the lock.
     */
    public final int upload(long now)
    {
        OperatorDao dao=qsoDao;
        // Returns 4 immediately instead of waiting when another upload, retry or setup holds the
        // lock.
        if(!LOCK.tryLock())
            return 4;
        try
        {
            LotwDeliveryState settings=stateStore.loadLotwDelivery();
            String configuredCallsign=settings.callsign;
            // Delivery switched off returns 3 without writing anything.
            if(!settings.enabled)
                return 3;
            // The station callsign changed since setup. The failure is stored before cancelling
            // and refreshing, so the refreshed summary reads the new state.
            if(!configuredCallsign.equals(BelletoUtils.normalizeUpper(logger.takeMessage())))
            {
                stateStore.recordDeliveryFailure(
                        "Station Setup callsign changed. Review LoTW setup.");
                cancelPendingWork();refreshStatusMap();
                logger.reject("Station Setup callsign changed. Review LoTW setup.");
                return 3;
            }
            // Same handling as a callsign change: with no TQSL backup, signing cannot run, so
            // delivery is stopped and 3 is returned.
            if(!tqslStore.hasBackup())
            {
                stateStore.recordDeliveryFailure(
                        "Imported TQSL backup is missing. Review LoTW setup.");
                cancelPendingWork();refreshStatusMap();
                logger.reject("Imported TQSL backup is missing. Review LoTW setup.");
                return 3;
            }
            // Returns 2 with nothing written, so the caller can try again later.
            if(!logger.isReady())
                return 2;
            // scheduleReport only submits its store task while delivery is enabled, which was
            // checked just above.
            dao.updateTimestamp(now,configuredCallsign);
            scheduleReport(now);
            // The queue is read once. Receipts queued during the loop are seen only by the final
            // emptiness query and the next run.
            Iterator iterator=((List)AdifLotwUtils.runInDatabase(dao.db,true,false,
                    new SyncQueryTask(18,configuredCallsign))).iterator();
            while(iterator.hasNext())
            {
                SweepStatus receipt=(SweepStatus)iterator.next();
                // Delivery is reloaded before each record, so a stop between records ends the run
                // with 3. This exit skips the refresh.
                if(!stateStore.loadLotwDelivery().enabled)
                    return 3;
                StoredQso latest=dao.findEntityByKey(receipt.sessionId);
                // The QSO is gone, deleted, or its county no longer normalizes to the delivery
                // callsign. The receipt is BLOCKED with attempts unchanged, and the loop goes on.
                if(latest==null||latest.deletedFlag||!settings.callsign.equals(BelletoUtils.normalizeUpper(latest.county)))
                {
                    dao.insertActivity(receipt.copyWith(receipt.attempts,now,"BLOCKED","Saved QSO or station identity changed."));
                    continue;
                }
                // Declared outside the try so the finally block can zero-fill the signed bytes on
                // every exit.
                byte[] signedRecord=null;
                // set once the ATTEMPTED receipt is stored; later failures leave the outcome unknown
                boolean attempted=false;
                try
                {
                    // A receipt without a saved identity gets one on its first attempt only. A
                    // receipt that was already tried but has none is BLOCKED rather than
                    // re-encoded.
                    if(receipt.label.isEmpty())
                    {
                        if(receipt.attempts>0)
                        {
                            dao.insertActivity(receipt.copyWith(receipt.attempts,now,"BLOCKED","Earlier LoTW attempt has no saved contact identity. Review the remote QSO."));
                            continue;
                        }
                        String json=encodeContactIdentity(latest.toQsoRecord());
                        // The identity is stored before signing, because later retries and
                        // retryReport read it back through loadContactIdentity.
                        receipt=new SweepStatus(receipt.sessionId,receipt.ownerId,receipt.status,receipt.summary,receipt.qsoStartMillis,now,receipt.attempts,json,receipt.remoteAdif);
                        dao.insertActivity(receipt);
                    }
                    // A null identity is turned into IllegalArgumentException, which the first
                    // catch stores as BLOCKED.
                    QsoRecord2 contact=loadContactIdentity(receipt);
                    if(contact==null)throw new IllegalArgumentException("Saved LoTW contact identity is invalid.");
                    // Older labels without a signing time get one only before their first attempt.
                    // After that, signingTime falls back to the QSO's end or start time.
                    if(receipt.attempts==0&&!hasSigningTime(receipt.label))
                    {
                        String json=withSigningTime(contact.startMillis,receipt.label);
                        receipt=new SweepStatus(receipt.sessionId,receipt.ownerId,receipt.status,receipt.summary,receipt.qsoStartMillis,now,receipt.attempts,json,receipt.remoteAdif);
                        dao.insertActivity(receipt);
                    }
                    LotwReportState identity=LotwReportState.fromContact(contact);
                    signedRecord=tqslStore.signRecord(settings.callsign,identity,now);
                    // ATTEMPTED with attempts+1 is stored before the network call. If the process
                    // stops mid-upload, the receipt stays ATTEMPTED and counts as needing review.
                    dao.insertActivity(receipt.copyWith(receipt.attempts+1,now,"ATTEMPTED",""));
                    attempted=true;
                    int result=lotwClient.uploadSigned(signedRecord);
                    // 1 becomes SUBMITTED, 2 becomes BLOCKED and 3 becomes UNCERTAIN with a
                    // reason. Any other code also becomes UNCERTAIN, but with an empty reason; for
                    // example, 0 gives UNCERTAIN and "".
                    String status=result==1?"SUBMITTED":result==2?"BLOCKED":"UNCERTAIN";
                    String reason=result==2?"LoTW rejected the signed upload. Review setup and QSO details.":(result==3?"Upload outcome is unknown; review before retrying.":"");
                    dao.insertActivity(receipt.copyWith(receipt.attempts+1,now,status,reason));
                    // Verification is queued only for results 1 and 3. A scheduling failure is
                    // published and does not change the upload outcome.
                    if(result==1||result==3)
                    {
                        try{enqueueReportWorker(settings.callsign);}
                        catch(GeneralSecurityException|RuntimeException|LinkageError error)
                        {logger.publish("LOTW|event=REPORT_SCHEDULE_FAILED|error="+error.getClass().getSimpleName());}
                    }
                    // Any result other than 1 ends the run after this record with 1 or 2. This
                    // path does not call scheduleReportVerification.
                    if(result!=1)
                    {
                        refreshStatusMap();
                        return ((List)AdifLotwUtils.runInDatabase(dao.db,true,false,
                                new SyncQueryTask(18,settings.callsign))).isEmpty()?1:2;
                    }
                }
                catch(IllegalArgumentException|GeneralSecurityException localError)
                {
                    // Local identity or signing errors block only this record, with attempts
                    // unchanged, and the loop moves on. The finally block still runs on continue.
                    dao.insertActivity(receipt.copyWith(receipt.attempts,now,"BLOCKED",localError.getMessage()==null?"LoTW signing is unavailable.":localError.getMessage()));
                    continue;
                }
                catch(IOException|RuntimeException|LinkageError networkError)
                {
                    // An error after ATTEMPTED was stored means the outcome is unknown, so
                    // attempts+1 and UNCERTAIN are stored. An earlier error means signing failed,
                    // so BLOCKED is stored with attempts unchanged. Either way the run stops.
                    int uncertain=attempted?1:0;
                    String status=uncertain!=0?"UNCERTAIN":"BLOCKED";
                    String reason=uncertain!=0?"Upload outcome is unknown; review before retrying.":"LoTW signing material is unavailable; review setup.";
                    dao.insertActivity(receipt.copyWith(receipt.attempts+uncertain,now,status,reason));
                    logger.publish("LOTW|event="+(uncertain!=0?"UPLOAD_UNCERTAIN":"SIGNING_FAILED")+"|record="+receipt.sessionId+"|error="+networkError.getClass().getSimpleName());
                    refreshStatusMap();
                    return ((List)AdifLotwUtils.runInDatabase(dao.db,true,false,
                            new SyncQueryTask(18,settings.callsign))).isEmpty()?1:2;
                }
                finally
                {
                    // The signed bytes are wiped after each record, whether the record succeeded,
                    // failed or was skipped.
                    if(signedRecord!=null)Arrays.fill(signedRecord,(byte)0);
                }
            }
            // Reached only when every queued record was handled without a stopping result. It
            // returns 1 if the queue is now empty, else 2.
            scheduleReportVerification();
            refreshStatusMap();
            return ((List)AdifLotwUtils.runInDatabase(dao.db,true,false,
                    new SyncQueryTask(18,settings.callsign))).isEmpty()?1:2;
        }
        catch(RuntimeException|LinkageError error)
        {
            logger.publish("LOTW|event=DRAIN_FAILED|error="+
                    error.getClass().getSimpleName());
            return 2;
        }
        finally
        {LOCK.unlock();}
    }

    public final boolean isSessionEnabled(StoredQso qso)
    {
        String sessionKey=qso.sessionKey;
        // Only the literal "NORMAL" skips the session lookup; any other key, null included, must
        // match a stored session row.
        if(!"NORMAL".equals(sessionKey))
        {
            // The session row's flagL is lotwEnabled and flagM imported: an imported session's
            // contacts are not sent again.
            ConfigSnapshot2 delivery=qsoDao.findSessionByKey(sessionKey);
            if(delivery==null||delivery.flagM||!delivery.flagL)
                return false;
        }
        return true;
    }

    public static boolean hasSigningTime(String json)
    {
        // Any parse failure surfaces as IllegalArgumentException, which upload stores as BLOCKED.
        try
        {return new JSONObject(json).has("lotwTimeOnMillis");}
        catch(Exception error)
        {throw new IllegalArgumentException("Saved LoTW contact identity is invalid.",error);}
    }

    public static String withSigningTime(long startMillis,String json)
    {
        // put replaces an existing signing time instead of adding a second one.
        try
        {return new JSONObject(json).put("lotwTimeOnMillis",startMillis).toString();}
        catch(Exception error)
        {throw new IllegalArgumentException("Saved LoTW contact cannot be recorded.",error);}
    }

    /** Serializes the contact identity together with its signing time. */
    public static String encodeContactIdentity(QsoRecord2 qso)
    {
        try
        {
            // The signing time is always the QSO start time here, so a freshly encoded label
            // always has one.
            String json=qso.toJson().toString();
            return withSigningTime(qso.startMillis,json);
        }
        catch(Exception error)
        {throw new IllegalArgumentException("Saved LoTW contact cannot be recorded.",error);}
    }

    /** Recovers the contact identity stored before an upload attempt. */
    public static QsoRecord2 loadContactIdentity(SweepStatus receipt)
    {
        try
        {
            QsoRecord2 qso=QsoRecord2.fromJson(new JSONObject(receipt.label));
            // Accepted only when the parsed record id equals the receipt's session id and its
            // normalized station callsign equals the receipt's owner. Anything else, parse errors
            // included, logs a warning and returns null.
            if(qso!=null&&receipt.sessionId.equals(qso.recordId)&&receipt.ownerId.equals(BelletoUtils.normalizeUpper(qso.stationCallsign)))return qso;
        }
        catch(Exception ignored)
        {
            //invalid or missing identity is reported below
        }
        Log2.warn("Saved LoTW contact identity is invalid. Review this QSO.");
        return null;
    }

    public static long signingTime(QsoRecord2 qso,String json)
    {
        try
        {
            JSONObject object=new JSONObject(json);
            if(object.has("lotwTimeOnMillis"))
            {
                // A stored value wins. A present but non-positive value, or one optLong cannot
                // read (it then gives 0), throws.
                long value=object.optLong("lotwTimeOnMillis",0L);
                if(value<=0L)
                    throw new IllegalArgumentException("Saved LoTW signing time is invalid.");
                return value;
            }
            // Without a stored value, a positive end time is used, else the start time. For
            // example, endMillis 0 and startMillis 5000 give 5000.
            return qso.endMillis>0L?qso.endMillis:qso.startMillis;
        }
        catch(JSONException error)
        {throw new IllegalArgumentException("Saved LoTW contact identity is invalid.",error);}
    }

    public final void scheduleUpload(long now)
            throws IOException,GeneralSecurityException
    {
        // Validation and enabling run under LOCK so no drain or retry sees a half-saved setup.
        LOCK.lock();
        try
        {
            try
            {
                String call=BelletoUtils.normalizeUpper(
                        logger.takeMessage());
                tqslStore.checkPassword(now,call);
                if(!stateStore.enableLotwDelivery(now,call))
                    throw new IOException(
                            "LoTW upload settings could not be saved.");
                scheduleReport(now);
                refreshStatusMap();
            }
            catch(IOException|GeneralSecurityException|
                    RuntimeException|LinkageError error)
            {
                // Any failure in setup records a failure, cancels pending work, refreshes, and
                // rethrows the same error to the caller.
                stateStore.recordDeliveryFailure(
                        "LoTW setup did not pass. "+
                                "Review it before uploading.");
                cancelPendingWork();
                refreshStatusMap();
                throw error;
            }
        }
        finally
        {LOCK.unlock();}
        // Read after the lock is released. It normally reflects the refresh above, unless another
        // refresh ran in between.
        if(summary.pending>0)
        {
            try
            {workScheduler.enqueueDrain();}
            catch(RuntimeException|LinkageError error)
            {
                stateStore.recordDeliveryFailure(
                        "LoTW recovery could not be scheduled.");
                cancelPendingWork();
                refreshStatusMap();
                throw error;
            }
        }
        // Runs even when nothing was pending, so report verification is scheduled or cancelled to
        // match the saved login.
        scheduleReportVerification();
    }
    public final void scheduleReport(long now)
    {
        LotwDeliveryState settings=stateStore.loadLotwDelivery();
        // Returns silently when delivery is off, so callers need not check first.
        if(!settings.enabled)return;
        StoreTask task=new StoreTask(7,
                new UiUpdate(this,settings,now,7));
        database.submit(task);
    }
    public final void scheduleReportVerification()
    {
        try
        {
            LotwDeliveryState route=stateStore.loadLotwDelivery();
            String callsign=route.callsign;
            // Enqueues verification only when delivery is on and the report login matches its
            // callsign. Otherwise the unique verification name is handed to workManager.a. Errors
            // are only published.
            if(route.enabled&&credentialStore.loadLotwReportCredentials()
                    .matches(callsign))
            {enqueueReportWorker(callsign);return;}
            workScheduler.workManager.a("lotw-report-verification-v1");
        }
        catch(GeneralSecurityException|RuntimeException|LinkageError error)
        {logger.publish("LOTW|event=REPORT_SCHEDULE_UNAVAILABLE|error=".concat(
                error.getClass().getSimpleName()));}
    }
    public final void enqueueReportWorker(String callsign)
            throws GeneralSecurityException
    {
        // Returns without enqueuing when the login belongs to another callsign or no records are
        // found for it.
        if(!credentialStore.loadLotwReportCredentials().matches(callsign)||
                qsoDao.findRecordsByKey(callsign).isEmpty())return;
        RequestBuilder builder=new RequestBuilder(LotwReportWorker.class);
        LinkedHashSet triggers=new LinkedHashSet<>();
        NetworkRequestSpec networkRequest=new NetworkRequestSpec(null);
        Set triggerSet=CollectionsUtil.toSet(triggers);
        // the report check only runs on a connected network
        NetworkType networkType=NetworkType.CONNECTED;
        WorkConstraints constraints=new WorkConstraints(networkRequest,networkType,false,false,false,false,-1L,-1L,triggerSet);
        ((WorkSpec)builder.spec).constraints=constraints;
        builder.setMode(15L);
        // A failed verification run is retried after a 15-minute backoff.
        builder.setBackoffDelay(15L,TimeUnit.MINUTES);
        QueuedRequest request=builder.build();
        // Enqueued under the same unique name that cancelPendingWork cancels.
        workScheduler.workManager.enqueueUnique("lotw-report-verification-v1",request);
    }
    public final int retryReport(long now)
    {
        // Uses the same codes as upload: 4 lock busy, 3 off or login mismatch, 2 not ready or
        // records remain, 1 nothing left.
        if(!LOCK.tryLock())
            return 4;
        try
        {
            try
            {
                LotwDeliveryState route=stateStore.loadLotwDelivery();
                String callsign=route.callsign;
                if(!route.enabled)return 3;
                SessionEntry settings=credentialStore.loadLotwReportCredentials();
                if(!settings.matches(callsign))return 3;
                if(!logger.isReady())return 2;
                String owner=callsign;
                qsoDao.updateTimestamp(now,owner);
                List<SweepStatus> records=qsoDao.findRecordsByKey(owner);
                if(records.isEmpty())return 1;
                List<SweepStatus> receipts=new ArrayList<>();
                // The cutoff is the formatted signing time of the first valid receipt in query
                // order, and earliest is that receipt's time. For example, receipts signed at t1
                // and then t2, formatting to different text, give earliest t1, and only the first
                // is checked this run.
                long earliest=0;String qsoCutoff="";
                for(SweepStatus receipt:records)
                    try
                    {
                        String json=receipt.label;
                        QsoRecord2 contact=loadContactIdentity(receipt);
                        if(contact==null)throw new IllegalArgumentException("Saved LoTW contact identity is invalid.");
                        long millis=signingTime(contact,json);
                        if(qsoCutoff.isEmpty())
                        {qsoCutoff=DateUtils.format(DateUtils.compactDateFormatter,millis);earliest=millis;}
                        try{
                            receipts.add(receipt);
                        }
                        catch(IllegalArgumentException ignored)
                        {
                            qsoDao.insertActivity(receipt.copyWith(receipt.attempts,now,"BLOCKED",
                                    "Saved LoTW contact identity needs review."));
                        }
                    }
                    catch(IllegalArgumentException invalidReceipt)
                    {
                        qsoDao.insertActivity(receipt.copyWith(receipt.attempts,now,"BLOCKED",
                                "Saved LoTW contact identity needs review."));
                    }
                // No valid receipt remained, so there is no report to fetch.
                if(qsoCutoff.isEmpty())
                {
                    refreshStatusMap();
                    return qsoDao.findRecordsByKey(route.callsign)
                            .isEmpty()?1:2;
                }
                // The report is fetched from earliest onward with the login's stored fields.
                List<CaseInsensitiveFields> report=lotwService.fetchReportSince(earliest,
                        (String)settings.client,(String)settings.name,route.callsign);
                for(SweepStatus receipt:receipts)
                {
                    QsoRecord2 qso=loadContactIdentity(receipt);
                    long signedAt=signingTime(qso,receipt.label);
                    // Receipts signed outside the cutoff are left for a later run.
                    if(!qsoCutoff.equals(DateUtils.format(
                            DateUtils.compactDateFormatter,signedAt)))
                        continue;
                    try
                    {
                        ConfigMap match=AdifLotwUtils.findMatchingReport(
                                report,qso,signedAt);
                        // A match with QSL_RCVD "Y" (any case) gives CONFIRMED, and any other
                        // match gives ACCEPTED_BY_LOTW. With no match, the status is kept but the
                        // note is rewritten as empty.
                        String status=match!=null&&"Y".equalsIgnoreCase(
                                match.get("QSL_RCVD"))?
                                "CONFIRMED":
                                match!=null?
                                        "ACCEPTED_BY_LOTW":
                                        receipt.status;
                        qsoDao.insertActivity(receipt.copyWith(receipt.attempts,now,status,
                                ""));
                    }
                    catch(IOException ambiguousMatch)
                    {
                        // findMatchingReport signals more than one match with IOException. The
                        // status is kept and a review note is stored.
                        qsoDao.insertActivity(receipt.copyWith(receipt.attempts,now,receipt.status,
                                "LoTW report has multiple matching QSOs; review required."));
                    }
                }
                refreshStatusMap();
                return qsoDao.findRecordsByKey(route.callsign)
                        .isEmpty()?1:2;
            }
            catch(Exception|LinkageError error)
            {
                // Any exception or linkage error is published and returns 2, so the worker
                // retries. The outer finally still releases the lock.
                logger.publish("LOTW|event=REPORT_RETRY|error="+
                        error.getClass().getSimpleName());
                return 2;
            }
        }
        finally
        {LOCK.unlock();}
    }
    public final void recordHistoryQso(SessionEntry report,QsoRecord2 qso,ConfigMap remote,String key,long now)
    {
        // Stores the QSO only when the login still matches the raw current-station value and the
        // remote CALL and STATION_CALLSIGN, normalized, equal the QSO's own. Otherwise it only
        // warns.
        if(report.matches(logger.takeMessage())&&qso!=null&&
                qso.callsign.equals(BelletoUtils.normalizeUpper(remote.get("CALL"))
                        )&&qso.stationCallsign.equals(BelletoUtils.normalizeUpper(
                        remote.get("STATION_CALLSIGN"))))
        {
            // A QSL_RCVD of "Y" in any case means CONFIRMED; anything else, missing included,
            // means ACCEPTED_BY_LOTW.
            String status="Y".equalsIgnoreCase(remote.get("QSL_RCVD"))?
                    "CONFIRMED":
                    "ACCEPTED_BY_LOTW";
            StoreTask task=new StoreTask(7,
                    new DispatchingRunnable(this,qso,status,now,key,
                            report,remote));
            database.submit(task);
        }
        else
            Log2.warn("LoTW history QSO identity is invalid.");
    }
    public final void recordHistoryReview(SessionEntry report,ConfigMap remote,String key,long now)
    {
        // A missing remote record or a non-positive time is rejected before the login check.
        if(remote==null||now<=0)
        {
            Log2.warn("LoTW history review identity is unavailable.");
            return;
        }
        Map candidate=remote.values;
        if(report.matches(logger.takeMessage()))
        {
            // The review is filed under the same login key that the history checkpoint uses,
            // together with a hash and an ADIF rendering of the remote fields.
            String statusKey=LotwHistoryProgress.keyFor(
                    (String)report.client,(String)report.key);
            String field=QsoDigest.hashFields(candidate);
            String source=AdifLotwUtils.toAdifRecord(candidate);
            StoreTask task=new StoreTask(7,
                    new DispatchingRunnable(this,report,statusKey,field,
                            source,key,now));
            database.submit(task);
        }
        else
            Log2.warn("LoTW history review identity is unavailable.");
    }
}
