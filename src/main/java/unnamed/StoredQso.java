/*
 * Flat persisted form of a QsoRecord2. fromQso copies the record's values by position into the
 * constructor, whose parameter names often differ from what they receive, and the constructor
 * stores most values twice: under the parameter name and again under the QSO's own name. toQso
 * reads the parameter-named fields back into a QsoRecord2, restores the time source and ADIF mode,
 * and fails on an unknown mode name.
 */
package unnamed;

public final class StoredQso {
    /**
     * fromQso fills this with qso.recordId; id holds the same value.
     */
    public final String callsign;
    /**
     * Filled with qso.exchangeKey(), also held as importIdentity; toQso doesn't pass it back.
     */
    public final String operator;
    public final String partner;
    public final long startMillis;
    public final long endMillis;
    public final long createdMillis;
    public final String remarks;
    public final String mode;
    public final String adifMode;
    public final String adifSubmode;
    public final String adifBand;
    /**
     * Band name from fromQso, also held as band; toQso doesn't read it.
     */
    public final String submode;
    public final long frequency;
    /**
     * rstSent and rstReceived receive the grid squares, while exchangeSent and exchangeReceived
     * receive the RST reports. Only the grid pair has aliases.
     */
    public final String rstSent;
    public final String rstReceived;
    public final String exchangeSent;
    public final String exchangeReceived;
    /**
     * operatorName, locator and grid hold the contact's state, country and DXCC; toQso passes them
     * to withContactDetails.
     */
    public final String operatorName;
    public final String contactCounty;
    public final String locator;
    public final String grid;
    /**
     * Station callsign, aliased twice, as stationCallsign and nr.
     */
    public final String county;
    /**
     * country, qth, comment, sentFlag and receivedFlag hold theirPotaPark, myActivityReference,
     * myPotaLocation, theirSotaSummit and theirPotaLocation.
     */
    public final String country;
    /**
     * notes, confirmedFlag and uploadedFlag hold theirPotaActivator, theirSotaActivator and
     * includePotaReferenceInComment.
     */
    public final boolean notes;
    /**
     * The activity kind's name; toQso parses it back with MessageMode.parse.
     */
    public final String modeGroup;
    /**
     * The activity session id, aliased as activitySessionId and sessionKey.
     */
    public final String dxcc;
    public final String qth;
    public final String comment;
    public final String sentFlag;
    public final String receivedFlag;
    public final boolean confirmedFlag;
    public final boolean uploadedFlag;
    public final boolean deletedFlag;
    /**
     * Zero whenever the row was built as deleted, whatever time was passed in.
     */
    public final long lastChangeMillis;
    // The same values under the QSO's own names, as fromQso stores them (see the mapping there).
    public final String id;
    public final String importIdentity;
    public final String band;
    public final String loggedBand;
    public final long frequencyHz;
    public final String gridSquare;
    public final String myGridSquare;
    public final String contactState;
    public final String contactCountry;
    public final String contactDxcc;
    public final String stationCallsign;
    public final String nr;
    public final String theirPotaPark;
    public final boolean theirPotaActivator;
    public final String activityKind;
    public final String activitySessionId;
    public final String sessionKey;
    public final String myActivityReference;
    public final String myPotaLocation;
    public final String theirSotaSummit;
    public final String theirPotaLocation;
    public final boolean theirSotaActivator;
    public final boolean includePotaReferenceInComment;
    public final boolean deleted;
    public final long contactEstablishedMillis;
    public final String contactTimeSource;
    // One line for lists and messages: the contacted station, band and mode.
    public final String summary;

    /**
     * Parameters are positional: callers must follow fromQso's order, because most neighbouring
     * parameters share a type and a swap still compiles.
     */
    public StoredQso(String callsign, String operator, String partner, long startMillis, long endMillis,
                     String mode, String submode, long frequency, String rstSent, String rstReceived,
                     String exchangeSent, String exchangeReceived, String operatorName, String locator,
                     String grid, String county, String country, boolean notes, String modeGroup,
                     String dxcc, String qth, String comment, String sentFlag, String receivedFlag,
                     boolean confirmedFlag, boolean uploadedFlag, boolean deletedFlag,
                     long lastChangeMillis, long createdMillis, String remarks,
                     String adifMode, String adifSubmode, String adifBand, String contactCounty) {
        this.callsign = callsign;
        this.operator = operator;
        this.partner = partner;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.createdMillis = createdMillis;
        this.remarks = remarks;
        this.mode = mode;
        this.adifMode = adifMode;
        this.adifSubmode = adifSubmode;
        this.adifBand = adifBand;
        this.submode = submode;
        this.frequency = frequency;
        this.rstSent = rstSent;
        this.rstReceived = rstReceived;
        this.exchangeSent = exchangeSent;
        this.exchangeReceived = exchangeReceived;
        this.operatorName = operatorName;
        this.contactCounty = contactCounty;
        this.locator = locator;
        this.grid = grid;
        this.county = county;
        this.country = country;
        this.notes = notes;
        this.modeGroup = modeGroup;
        this.dxcc = dxcc;
        this.qth = qth;
        this.comment = comment;
        this.sentFlag = sentFlag;
        this.receivedFlag = receivedFlag;
        this.confirmedFlag = confirmedFlag;
        this.uploadedFlag = uploadedFlag;
        this.deletedFlag = deletedFlag;
        this.lastChangeMillis = lastChangeMillis;
        this.id = callsign;
        this.importIdentity = operator;
        this.band = submode;
        this.loggedBand = adifBand;
        this.frequencyHz = frequency;
        this.gridSquare = rstSent;
        this.myGridSquare = rstReceived;
        this.contactState = operatorName;
        this.contactCountry = locator;
        this.contactDxcc = grid;
        this.stationCallsign = county;
        this.nr = county;
        this.theirPotaPark = country;
        this.theirPotaActivator = notes;
        this.activityKind = modeGroup;
        this.activitySessionId = dxcc;
        this.sessionKey = dxcc;
        this.myActivityReference = qth;
        this.myPotaLocation = comment;
        this.theirSotaSummit = sentFlag;
        this.theirPotaLocation = receivedFlag;
        this.theirSotaActivator = confirmedFlag;
        this.includePotaReferenceInComment = uploadedFlag;
        this.deleted = deletedFlag;
        this.contactEstablishedMillis = createdMillis;
        this.contactTimeSource = remarks;
        // Joins partner, band and mode with single spaces; for example partner P, band B and mode
        // M give "P B M". A null part prints as "null".
        this.summary = partner + " " + submode + " " + mode;
    }

    public static StoredQso from(QsoRecord2 qso, boolean deleted, long lastChangeMillis) {
        return fromQso(qso, deleted, lastChangeMillis);
    }

    /**
     * Deleted rows get lastChangeMillis 0. The time source is stored as its name from
     * CodeUtils.timeSourceName, and the ADIF mode as its two strings.
     */
    public static StoredQso fromQso(QsoRecord2 qso, boolean deleted, long lastChangeMillis) {
        // When Band.fromName recognizes the resolved band name, the constant's name is stored;
        // otherwise the resolved text itself is stored.
        Band persistedBand = Band.fromName(qso.resolvedBandName());
        return new StoredQso(
                qso.recordId, qso.exchangeKey(), qso.callsign, qso.startMillis, qso.endMillis,
                qso.mode.name(), persistedBand == null ? qso.resolvedBandName() : persistedBand.name(),
                qso.frequencyHz, qso.gridSquare, qso.myGridSquare, qso.rstSent,
                qso.rstReceived, qso.contactState, qso.contactCountry, qso.contactDxcc,
                qso.stationCallsign, qso.theirPotaPark, qso.theirPotaActivator,
                qso.activityKind.name(), qso.activitySessionId, qso.myActivityReference,
                qso.myPotaLocation, qso.theirSotaSummit, qso.theirPotaLocation,
                qso.theirSotaActivator, qso.includePotaReferenceInComment, deleted,
                deleted ? 0 : lastChangeMillis, qso.contactEstablishedMillis,
                CodeUtils.timeSourceName(qso.timeSource), qso.adifMode.mode, qso.adifMode.submode,
                qso.adifBand, qso.contactCounty);
    }

    public final QsoRecord2 toQso() {
        // An unknown mode name throws IllegalStateException instead of producing a record with no
        // mode.
        RadioMode mode = RadioMode.parseOrNull(this.mode);
        if (mode == null) {
            throw new IllegalStateException("Stored QSO mode is invalid: " + this.mode);
        }
        MessageMode activityKind = MessageMode.parse(modeGroup);
        // Arguments come from the parameter-named fields in the QsoRecord2 constructor's order.
        // Contact details and the record id are then applied through the with-calls.
        QsoRecord2 restored = new QsoRecord2(
                partner, startMillis, endMillis, mode,
                frequency, rstSent, exchangeSent, exchangeReceived, county, activityKind,
                dxcc, qth, country, sentFlag, notes, confirmedFlag, comment, receivedFlag,
                rstReceived, uploadedFlag)
                .withContactDetails(operatorName, locator, grid, contactCounty)
                .withRecordId(callsign);
        // Source 1 is used when no name was stored or when CodeUtils.timeSourceFromName rejects
        // the name with IllegalArgumentException. createdMillis goes back as the
        // contact-established time.
        int source = 1;
        if (remarks != null) {
            try {
                source = CodeUtils.timeSourceFromName(remarks);
            } catch (IllegalArgumentException invalidSource) {
                source = 1;
            }
        }
        restored = restored.withTimeSource(source, createdMillis);
        // An empty ADIF mode skips withAdifMode; otherwise AdifMode(1, mode, submode) is applied
        // together with adifBand.
        if (!adifMode.isEmpty()) {
            restored = restored.withAdifMode(
                    new AdifMode(1, adifMode, adifSubmode), adifBand);
        }
        return restored;
    }

    public final QsoRecord2 toRecord() {
        return toQso();
    }

    public final QsoRecord2 toQsoRecord() {
        return toQso();
    }
}
