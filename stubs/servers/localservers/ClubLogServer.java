/*
 * Answers POST calls to clublog.org by path; any other call returns false, so the next endpoint is
 * tried. realtime.php, putlogs.php and getadif.php look up the account under the form's callsign
 * field, upper-cased, and check the e-mail (trimmed, case ignored) and the exact password; the
 * first two also need a registered API key, and a failed check gets 403. checklog.php checks the
 * key first, then answers -1 for an unknown call1 before it checks the login. Uploads go through
 * add, which skips any record that Adif.sameQso matches against the records already held. The logs
 * and keys are guarded by this object's lock.
 */
package localservers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Club Log (clublog.org). Each log belongs to a callsign and an account (e-mail and
 * application password); uploads also need a registered API key. realtime.php adds one ADIF QSO
 * ("QSO OK", or "QSO Duplicate" for one already held), putlogs.php adds an ADIF file (clearing the
 * log first when clear=1), getadif.php returns the log as ADIF, and checklog.php answers whether
 * call2 is in call1's log on a band and day ("1"), not ("0") or the log is unknown ("-1"). A wrong
 * login or API key is refused with 403.
 */
public final class ClubLogServer implements LocalServers.Endpoint {
    private record Account(String email, String password) {
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> logs = new ConcurrentHashMap<>();
    private final List<String> apiKeys = new ArrayList<>();

    public void addAccount(String callsign, String email, String password) {
        accounts.put(callsign.toUpperCase(Locale.US), new Account(email, password));
        logs.putIfAbsent(callsign.toUpperCase(Locale.US), new ArrayList<>());
    }

    public synchronized void addApiKey(String key) {
        apiKeys.add(key);
    }

    /** The QSOs held in callsign's log. */
    public synchronized List<Map<String, String>> log(String callsign) {
        return new ArrayList<>(logs.getOrDefault(callsign.toUpperCase(Locale.US), List.of()));
    }

    @Override
    public boolean serve(Call call) throws IOException {
        if (!"clublog.org".equals(call.host) || !"POST".equals(call.method)) {
            return false;
        }
        switch (call.path) {
            case "/realtime.php" -> realtime(call, call.form());
            case "/putlogs.php" -> putlogs(call);
            case "/getadif.php" -> getadif(call, call.form());
            case "/checklog.php" -> checklog(call, call.form());
            default -> {
                return false;
            }
        }
        return true;
    }

    private boolean refused(Call call, Map<String, String> form, String callField, boolean needsKey) throws IOException {
        Account account = accounts.get(form.getOrDefault(callField, "").toUpperCase(Locale.US));
        if (account == null || !account.email.equalsIgnoreCase(form.getOrDefault("email", "").trim())
                || !account.password.equals(form.get("password"))) {
            call.reply(403, "text/plain", "Login rejected");
            return true;
        }
        synchronized (this) {
            if (needsKey && !apiKeys.contains(form.getOrDefault("api", ""))) {
                call.reply(403, "text/plain", "Invalid API key");
                return true;
            }
        }
        return false;
    }

    private void realtime(Call call, Map<String, String> form) throws IOException {
        if (refused(call, form, "callsign", true)) {
            return;
        }
        List<Map<String, String>> records = Adif.records(form.getOrDefault("adif", ""));
        if (records.size() != 1 || records.get(0).getOrDefault("CALL", "").isEmpty()
                || records.get(0).getOrDefault("QSO_DATE", "").isEmpty()) {
            call.reply(400, "text/plain", "Invalid ADIF");
            return;
        }
        call.reply(200, "text/plain", add(form.get("callsign"), records.get(0)) ? "QSO OK" : "QSO Duplicate");
    }

    private void putlogs(Call call) throws IOException {
        Map<String, byte[]> parts = call.multipart();
        Map<String, String> form = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            form.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
        }
        if (refused(call, form, "callsign", true)) {
            return;
        }
        if ("1".equals(form.get("clear"))) {
            synchronized (this) {
                logs.get(form.get("callsign").toUpperCase(Locale.US)).clear();
            }
        }
        int added = 0;
        for (Map<String, String> record : Adif.records(form.getOrDefault("file", ""))) {
            if (!record.getOrDefault("CALL", "").isEmpty() && add(form.get("callsign"), record)) {
                added++;
            }
        }
        call.reply(200, "text/plain", "Upload succeeded: " + added + " QSOs added");
    }

    private synchronized boolean add(String callsign, Map<String, String> record) {
        List<Map<String, String>> log = logs.get(callsign.toUpperCase(Locale.US));
        for (Map<String, String> held : log) {
            if (Adif.sameQso(held, record)) {
                return false;
            }
        }
        log.add(record);
        return true;
    }

    private void getadif(Call call, Map<String, String> form) throws IOException {
        if (refused(call, form, "call", false)) {
            return;
        }
        StringBuilder adif = new StringBuilder("Club Log export\n<EOH>\n");
        for (Map<String, String> record : log(form.get("call"))) {
            adif.append(Adif.record(record));
        }
        call.reply(200, "text/plain", adif.toString());
    }

    private void checklog(Call call, Map<String, String> form) throws IOException {
        synchronized (this) {
            if (!apiKeys.contains(form.getOrDefault("api", ""))) {
                call.reply(403, "text/plain", "Invalid API key");
                return;
            }
        }
        String owner = form.getOrDefault("call1", "").toUpperCase(Locale.US);
        Account account = accounts.get(owner);
        if (account == null) {
            call.reply(200, "text/plain", "-1");
            return;
        }
        if (!account.email.equalsIgnoreCase(form.getOrDefault("email", "").trim())
                || !account.password.equals(form.get("password"))) {
            call.reply(403, "text/plain", "Login rejected");
            return;
        }
        String date = String.format(Locale.US, "%04d%02d%02d", Integer.parseInt(form.getOrDefault("year", "0")),
                Integer.parseInt(form.getOrDefault("month", "0")), Integer.parseInt(form.getOrDefault("day", "0")));
        String band = form.getOrDefault("band", "") + "M";
        for (Map<String, String> record : log(owner)) {
            if (record.getOrDefault("CALL", "").equalsIgnoreCase(form.get("call2"))
                    && record.getOrDefault("BAND", "").equalsIgnoreCase(band)
                    && record.getOrDefault("QSO_DATE", "").equals(date)) {
                call.reply(200, "text/plain", "1");
                return;
            }
        }
        call.reply(200, "text/plain", "0");
    }
}
