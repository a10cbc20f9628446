/*
 * Holds one logbook entry's contact and location fields, four flags and a map of extra attributes,
 * all in final fields. The constructor turns every null string into an empty string, so readers
 * never see null text. source, region and zone are stored exactly as given.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class LogbookSnapshot {

    public final ContextBridge source;

    public final String callsign;

    public final String name;

    public final String address;

    public final String email;

    public final String phone;

    public final String country;

    public final RadioMode region;

    public final Band zone;

    public final String qth;

    public final String gridSquare;

    public final String ituZone;

    public final String cqZone;

    public final String dxcc;

    public final String iota;

    public final String qslManager;

    public final String notes;

    /**
     * This is a read-only view, so attempts to modify it throw UnsupportedOperationException.
     */
    public final Map extras;

    public final boolean confirmed;

    public final boolean active;

    public final boolean visible;

    public final boolean archived;

    public final boolean verified;


    /**
     * The parameter order differs from the field order: qslManager and notes come before ituZone,
     * dxcc, iota and cqZone. extras must be non-null, because its size is read first.
     */
    public LogbookSnapshot(ContextBridge source, String callsign, String name, String address,
                    String email, String phone, String country, RadioMode region, Band zone,
                    String qth, String gridSquare, String qslManager, String notes,
                    String ituZone, String dxcc, String iota, String cqZone,
                    LinkedHashMap extras,
                    boolean confirmed, boolean active, boolean visible, boolean archived,
                    boolean verified) {
        this.source = source;
        this.callsign = callsign == null ? "" : callsign;
        this.name = name == null ? "" : name;
        this.address = address == null ? "" : address;
        this.email = email == null ? "" : email;
        this.phone = phone == null ? "" : phone;
        this.country = country == null ? "" : country;
        this.region = region;
        this.zone = zone;
        this.qth = qth == null ? "" : qth;
        this.gridSquare = gridSquare == null ? "" : gridSquare;
        this.ituZone = ituZone == null ? "" : ituZone;
        this.cqZone = cqZone == null ? "" : cqZone;
        this.dxcc = dxcc == null ? "" : dxcc;
        this.iota = iota == null ? "" : iota;
        this.qslManager = qslManager == null ? "" : qslManager;
        this.notes = notes == null ? "" : notes;
        // Defensive, unmodifiable copy that rejects null keys and values.
        HashMap<Object, Object> copy = new HashMap<>(extras.size());
        for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) extras).entrySet()) {
            Object key = entry.getKey();
            Objects.requireNonNull(key);
            Object value = entry.getValue();
            Objects.requireNonNull(value);
            copy.put(key, value);
        }
        this.extras = Collections.unmodifiableMap(copy);
        this.confirmed = confirmed;
        this.active = active;
        this.visible = visible;
        this.archived = archived;
        this.verified = verified;
    }
}
