/*
 * Names sixteen contact-record fields; their declaration order fixes each constant's ordinal.
 */
package unnamed;

public enum QsoField {
    FORM,
    CALLSIGN,
    STATION_CALLSIGN,
    START_DATE,
    START_TIME,
    END_DATE,
    END_TIME,
    ACTIVITY,
    MODE,
    BAND,
    FREQUENCY,
    GRID,
    STATION_GRID,
    RST_SENT,
    RST_RECEIVED,
    ACTIVITY_REFERENCE
}
