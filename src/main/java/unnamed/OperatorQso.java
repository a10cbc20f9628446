package unnamed;

/**
 * A logged QSO as the operator database stores it; times are epoch milliseconds and enums are stored by name.
 */
public final class OperatorQso {
    public final String id;
    public final String importIdentity;
    public final String callsign;
    public final long qsoStartMillis;
    public final long qsoEndMillis;
    public final long contactEstablishedMillis;
    public final String contactTimeSource;
    public final String mode;
    public final String adifMode;
    public final String adifSubmode;
    public final String loggedBand;
    public final String band;
    public final long frequencyHz;
    public final String gridSquare;
    public final String myGridSquare;
    public final String rstSent;
    public final String rstReceived;
    public final String contactState;
    public final String contactCounty;
    public final String contactCountry;
    public final String contactDxcc;
    public final String stationCallsign;
    public final String theirPotaPark;
    public final boolean theirPotaActivator;
    public final String activityKind;
    public final String activitySessionId;
    public final String myActivityReference;
    public final String myPotaLocation;
    public final String theirSotaSummit;
    public final String theirPotaLocation;
    public final boolean theirSotaActivator;
    public final boolean includePotaReferenceInComment;
    public final boolean imported;
    public final long localCommitMillis;

    public OperatorQso(String id, String importIdentity, String callsign, long qsoStartMillis,
            long qsoEndMillis, long contactEstablishedMillis, String contactTimeSource, String mode,
            String adifMode, String adifSubmode, String loggedBand, String band, long frequencyHz,
            String gridSquare, String myGridSquare, String rstSent, String rstReceived, String contactState,
            String contactCounty, String contactCountry, String contactDxcc, String stationCallsign,
            String theirPotaPark, boolean theirPotaActivator, String activityKind, String activitySessionId,
            String myActivityReference, String myPotaLocation, String theirSotaSummit,
            String theirPotaLocation, boolean theirSotaActivator, boolean includePotaReferenceInComment,
            boolean imported, long localCommitMillis) {
        this.id = id;
        this.importIdentity = importIdentity;
        this.callsign = callsign;
        this.qsoStartMillis = qsoStartMillis;
        this.qsoEndMillis = qsoEndMillis;
        this.contactEstablishedMillis = contactEstablishedMillis;
        this.contactTimeSource = contactTimeSource;
        this.mode = mode;
        this.adifMode = adifMode;
        this.adifSubmode = adifSubmode;
        this.loggedBand = loggedBand;
        this.band = band;
        this.frequencyHz = frequencyHz;
        this.gridSquare = gridSquare;
        this.myGridSquare = myGridSquare;
        this.rstSent = rstSent;
        this.rstReceived = rstReceived;
        this.contactState = contactState;
        this.contactCounty = contactCounty;
        this.contactCountry = contactCountry;
        this.contactDxcc = contactDxcc;
        this.stationCallsign = stationCallsign;
        this.theirPotaPark = theirPotaPark;
        this.theirPotaActivator = theirPotaActivator;
        this.activityKind = activityKind;
        this.activitySessionId = activitySessionId;
        this.myActivityReference = myActivityReference;
        this.myPotaLocation = myPotaLocation;
        this.theirSotaSummit = theirSotaSummit;
        this.theirPotaLocation = theirPotaLocation;
        this.theirSotaActivator = theirSotaActivator;
        this.includePotaReferenceInComment = includePotaReferenceInComment;
        this.imported = imported;
        this.localCommitMillis = localCommitMillis;
    }
}
