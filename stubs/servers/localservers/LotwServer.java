package localservers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for ARRL's Logbook of the World (lotw.arrl.org). POST /lotw/upload takes a signed log
 * (a gzip file of tCERT, tSTATION and tCONTACT records, as the part "upfile") and answers with the
 * "<!-- .UPL. accepted -->" or "rejected" marker: a contact is accepted when its SIGN_LOTW_V2.0
 * signature verifies (SHA1withRSA, with the certificate of the tCERT record) over the signed data
 * its station and contact fields make (the station's location values, then BAND, BAND_RX, CALL,
 * FREQ, FREQ_RX, MODE, PROP_MODE, QSO_DATE, QSO_TIME, SAT_NAME, joined and upper-cased),
 * and is then kept under its station's callsign. (LoTW also checks that ARRL issued the
 * certificate; the stand-in has no ARRL root to check against.)
 * GET /lotwuser/lotwreport.adi answers an account's report: its uploaded QSOs (within
 * qso_startdate..qso_enddate, for qso_owncall and qso_callsign when given) as ADIF ending in
 * <APP_LoTW_EOF>, QSL_RCVD "Y" where the other station has uploaded the same QSO, and qso_qsl=yes
 * keeps only those. A wrong login gets the page without ADIF that LoTW shows.
 */
public final class LotwServer implements LocalServers.Endpoint {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final List<Map<String, String>> contacts = new ArrayList<>();
    private final List<byte[]> uploads = new ArrayList<>();

    /** Opens an account: its login is its callsign. */
    public void addAccount(String callsign, String password) {
        passwords.put(callsign.toUpperCase(Locale.US), password);
    }

    /** Records a contact as if its station (STATION_CALLSIGN) had uploaded it: the other side of a QSO. */
    public synchronized void addContact(Map<String, String> contact) {
        contacts.add(new LinkedHashMap<>(contact));
    }

    /** The signed files received, accepted or not. */
    public synchronized List<byte[]> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The contacts accepted so far: their tCONTACT fields and STATION_CALLSIGN. */
    public synchronized List<Map<String, String>> contacts() {
        return new ArrayList<>(contacts);
    }

    @Override
    public boolean serve(Call call) throws IOException {
        if (!"lotw.arrl.org".equals(call.host)) {
            return false;
        }
        if ("POST".equals(call.method) && "/lotw/upload".equals(call.path)) {
            upload(call);
            return true;
        }
        if ("GET".equals(call.method) && "/lotwuser/lotwreport.adi".equals(call.path)) {
            report(call);
            return true;
        }
        return false;
    }

    private void upload(Call call) throws IOException {
        byte[] file = call.multipart().get("upfile");
        synchronized (this) {
            if (file != null) {
                uploads.add(file);
            }
        }
        List<Map<String, String>> accepted = file == null ? null : signedContacts(file);
        if (accepted == null || accepted.isEmpty()) {
            call.reply(200, "text/html", "<html><body>File rejected<!-- .UPL. rejected --></body></html>");
            return;
        }
        synchronized (this) {
            for (Map<String, String> contact : accepted) {
                boolean duplicate = false;
                for (Map<String, String> held : contacts) {
                    duplicate |= held.get("STATION_CALLSIGN").equals(contact.get("STATION_CALLSIGN"))
                            && Adif.sameQso(held, contact);
                }
                if (!duplicate) {
                    contacts.add(contact);
                }
            }
        }
        call.reply(200, "text/html", "<html><body>File queued for processing<!-- .UPL. accepted --></body></html>");
    }

    /** The contacts of a signed file, or null when it is not a readable signed log. */
    private static List<Map<String, String>> signedContacts(byte[] file) {
        String text;
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(file))) {
            text = new String(input.readAllBytes(), StandardCharsets.US_ASCII);
        } catch (IOException notGzip) {
            return null;
        }
        Map<String, Map<String, String>> stations = new LinkedHashMap<>();
        Certificate certificate = null;
        List<Map<String, String>> contacts = new ArrayList<>();
        for (Map<String, String> record : Adif.records(text)) {
            String type = record.getOrDefault("REC_TYPE", "");
            if ("tCERT".equals(type)) {
                try {
                    certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(Base64.getMimeDecoder().decode(record.getOrDefault("CERTIFICATE", ""))));
                } catch (GeneralSecurityException | IllegalArgumentException unreadable) {
                    return null;
                }
            } else if ("tSTATION".equals(type)) {
                stations.put(record.get("STATION_UID"), record);
            } else if ("tCONTACT".equals(type)) {
                Map<String, String> stationRecord = stations.getOrDefault(record.get("STATION_UID"), Map.of());
                String station = stationRecord.getOrDefault("CALL", "");
                if (station.isEmpty() || certificate == null || !signed(certificate, stationRecord, record)) {
                    return null;
                }
                for (String field : new String[]{"CALL", "BAND", "MODE", "QSO_DATE", "QSO_TIME"}) {
                    if (record.getOrDefault(field, "").isEmpty()) {
                        return null;
                    }
                }
                Map<String, String> contact = new LinkedHashMap<>();
                contact.put("STATION_CALLSIGN", station.toUpperCase(Locale.US));
                for (String field : new String[]{"CALL", "BAND", "MODE", "FREQ", "QSO_DATE", "QSO_TIME"}) {
                    contact.put(field, record.getOrDefault(field, "").toUpperCase(Locale.US));
                }
                contacts.add(contact);
            }
        }
        return contacts;
    }

    private static final String[] LOCATION_FIELDS = {
            "AU_STATE", "CA_PROVINCE", "CA_US_PARK", "CN_PROVINCE", "CQZ", "DX_US_PARK", "FI_KUNTA",
            "GRIDSQUARE", "IOTA", "ITUZ", "JA_CITY_GUN_KU", "JA_PREFECTURE", "RU_OBLAST", "US_COUNTY",
            "US_PARK", "US_STATE"};
    private static final String[] CONTACT_FIELDS = {
            "BAND", "BAND_RX", "CALL", "FREQ", "FREQ_RX", "MODE", "PROP_MODE", "QSO_DATE", "QSO_TIME", "SAT_NAME"};

    private static boolean signed(Certificate certificate, Map<String, String> station, Map<String, String> contact) {
        StringBuilder data = new StringBuilder();
        for (String field : LOCATION_FIELDS) {
            data.append(station.getOrDefault(field, "").trim());
        }
        for (String field : CONTACT_FIELDS) {
            data.append(contact.getOrDefault(field, "").trim());
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(certificate.getPublicKey());
            signature.update(data.toString().toUpperCase(Locale.US).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(Base64.getMimeDecoder().decode(contact.getOrDefault("SIGN_LOTW_V2.0", "")));
        } catch (GeneralSecurityException | IllegalArgumentException unverifiable) {
            return false;
        }
    }

    private void report(Call call) throws IOException {
        Map<String, String> query = call.query();
        String login = query.getOrDefault("login", "").toUpperCase(Locale.US);
        String password = passwords.get(login);
        if (password == null || !password.equals(query.get("password"))) {
            call.reply(200, "text/html", "<html><body>Username/password incorrect</body></html>");
            return;
        }
        boolean confirmedOnly = "yes".equalsIgnoreCase(query.get("qso_qsl"));
        String ownCall = query.getOrDefault("qso_owncall", "").toUpperCase(Locale.US);
        String workedCall = query.getOrDefault("qso_callsign", "").toUpperCase(Locale.US);
        String startDate = query.getOrDefault("qso_startdate", "");
        String endDate = query.getOrDefault("qso_enddate", "");
        StringBuilder adif = new StringBuilder("ARRL Logbook of the World Status Report\n")
                .append(Adif.field("PROGRAMID", "LoTW")).append("\n<eoh>\n");
        int count = 0;
        synchronized (this) {
            for (Map<String, String> contact : contacts) {
                String station = contact.get("STATION_CALLSIGN");
                if (!(ownCall.isEmpty() ? station.equals(login) : station.equals(ownCall))) {
                    continue;
                }
                if (!workedCall.isEmpty() && !workedCall.equals(contact.get("CALL"))) {
                    continue;
                }
                String date = contact.get("QSO_DATE");
                if ((!startDate.isEmpty() && date.compareTo(startDate) < 0) || (!endDate.isEmpty() && date.compareTo(endDate) > 0)) {
                    continue;
                }
                boolean confirmed = confirmedBy(contact);
                if (confirmedOnly && !confirmed) {
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                row.put("STATION_CALLSIGN", station);
                row.put("CALL", contact.get("CALL"));
                row.put("BAND", contact.get("BAND"));
                row.put("MODE", contact.get("MODE"));
                row.put("QSO_DATE", contact.get("QSO_DATE").replace("-", ""));
                row.put("TIME_ON", contact.get("QSO_TIME").replace(":", "").replace("Z", ""));
                row.put("QSL_RCVD", confirmed ? "Y" : "N");
                adif.append(Adif.record(row));
                count++;
            }
        }
        adif.insert(adif.indexOf("<eoh>"), Adif.field("APP_LoTW_NUMREC", Integer.toString(count)) + "\n");
        adif.append("<APP_LoTW_EOF>\n");
        call.reply(200, "application/x-arrl-adif", adif.toString());
    }

    /** True when the other station uploaded the same QSO from its side. */
    private boolean confirmedBy(Map<String, String> contact) {
        for (Map<String, String> other : contacts) {
            if (other.get("STATION_CALLSIGN").equals(contact.get("CALL"))
                    && other.get("CALL").equals(contact.get("STATION_CALLSIGN"))
                    && other.get("BAND").equals(contact.get("BAND"))
                    && other.get("MODE").equals(contact.get("MODE"))
                    && other.get("QSO_DATE").equals(contact.get("QSO_DATE"))) {
                return true;
            }
        }
        return false;
    }
}
