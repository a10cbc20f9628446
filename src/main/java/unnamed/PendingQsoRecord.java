/*
 * Stores a pending QSO Descriptor as flat text fields and rebuilds it from them. serialize keeps
 * the whole record as JSON in qsoJson and copies the record ID, exchange key, station ID,
 * direction name, activity session ID and end time into the other fields. deserialize reads only
 * qsoJson, status and stationId, so identity, callsign, reason and updatedAtMillis are not read
 * back.
 */
package unnamed;

import org.json.JSONObject;

public final class PendingQsoRecord {
    public final String identity;
    public final String callsign;
    public final String qsoJson;
    public final String stationId;
    public final String status;
    public final String reason;
    public final long updatedAtMillis;

    public PendingQsoRecord(
            String identity,
            String callsign,
            String qsoJson,
            String stationId,
            String status,
            String reason,
            long updatedAtMillis
    ) {
        this.identity = identity;
        this.callsign = callsign;
        this.qsoJson = qsoJson;
        this.stationId = stationId;
        this.status = status;
        this.reason = reason;
        this.updatedAtMillis = updatedAtMillis;
    }

    /**
     * Any exception while reading the descriptor or building its JSON is rethrown as
     * IllegalStateException, with the original exception kept as the cause.
     */
    public static PendingQsoRecord serialize(Descriptor descriptor) {
        try {
            return new PendingQsoRecord(
                    descriptor.record.recordId,
                    descriptor.record.exchangeKey(),
                    descriptor.record.toJson().toString(),
                    descriptor.stationId,
                    descriptor.direction.name(),
                    descriptor.record.activitySessionId,
                    descriptor.record.endMillis
            );
        } catch (Exception e) {
            throw new IllegalStateException("Could not serialize pending QSO.", e);
        }
    }

    public final Descriptor deserialize() {
        try {
            QsoRecord2 record = QsoRecord2.fromJson(
                    new JSONObject(qsoJson)
            );
            // A null record from fromJson is thrown here and then caught below, so callers see it
            // wrapped in the malformed-entry error with this exception as its cause.
            if (record == null) {
                throw new IllegalStateException("Pending QSO entry is missing.");
            }
            return new Descriptor(
                    record,
                    CallDirection.fromName(status),
                    stationId
            );
        } catch (Exception e) {
            throw new IllegalStateException("Stored pending QSO is malformed.", e);
        }
    }
}
