/*
 * Holds one station's cached callbook details as trimmed strings plus two QSL flags and a fetch
 * time, and converts them to and from JSON for storage. toJson and fromJson use the same key
 * names, including "class" and "qslmgr" for the license class and QSL manager. A written record
 * therefore reads back field for field, except that fromJson passes the call through
 * BelletoUtils.normalizeUpper. summary and join build the one-line location text shown for a
 * station.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrzRecord {
  public final String call;
  public final String name;
  public final String nickname;
  public final String aliases;
  public final String city;
  public final String state;
  public final String country;
  public final String grid;
  public final String county;
  public final String dxcc;
  public final String licenseClass;
  public final String expires;
  public final String qslManager;
  public final boolean eqsl;
  public final boolean mqsl;
  public final String modified;
  public final long fetched;

  public QrzRecord(
      String call,
      String name,
      String nickname,
      String aliases,
      String city,
      String state,
      String country,
      String grid,
      String county,
      String dxcc,
      String licenseClass,
      String expires,
      String qslManager,
      boolean eqsl,
      boolean mqsl,
      String modified,
      long fetched) {
    // Every string field is trimmed and null becomes "", so readers never see null.
    this.call = trimOrEmpty(call);
    this.name = trimOrEmpty(name);
    this.nickname = trimOrEmpty(nickname);
    this.aliases = trimOrEmpty(aliases);
    this.city = trimOrEmpty(city);
    this.state = trimOrEmpty(state);
    this.country = trimOrEmpty(country);
    this.grid = trimOrEmpty(grid);
    this.county = trimOrEmpty(county);
    this.dxcc = trimOrEmpty(dxcc);
    this.licenseClass = trimOrEmpty(licenseClass);
    this.expires = trimOrEmpty(expires);
    this.qslManager = trimOrEmpty(qslManager);
    this.eqsl = eqsl;
    this.mqsl = mqsl;
    this.modified = trimOrEmpty(modified);
    // A negative fetch time is stored as 0.
    this.fetched = Math.max(0L, fetched);
  }

  public static String trimOrEmpty(String value) {
    return value == null ? "" : value.trim();
  }

  /** One-line location text: "city, state · country · Grid xx". */
  public final String summary() {
    // e.g. city "Springfield", state "", country "Canada" and grid "FN25" give "Springfield ·
    // Canada · Grid FN25"; all blank gives "".
    String location = join(", ", city, state);
    String gridText = grid.isEmpty() ? "" : "Grid " + grid;
    return join(" \u00b7 ", location, country, gridText);
  }

  /** Joins the non-blank trimmed values with the separator. */
  public static String join(String separator, String... values) {
    StringBuilder result = new StringBuilder();
    for (String value : values) {
      String clean = trimOrEmpty(value);
      if (clean.isEmpty()) continue;
      // The separator goes only between kept values, never leading or trailing.
      if (result.length() > 0) result.append(separator);
      result.append(clean);
    }
    return result.toString();
  }

  public final JSONObject toJson() {
    JSONObject value = new JSONObject();
    try {
      value.put("call", call);
      value.put("name", name);
      value.put("nickname", nickname);
      value.put("aliases", aliases);
      value.put("city", city);
      value.put("state", state);
      value.put("country", country);
      value.put("grid", grid);
      value.put("county", county);
      value.put("dxcc", dxcc);
      value.put("class", licenseClass);
      value.put("expires", expires);
      value.put("qslmgr", qslManager);
      value.put("eqsl", eqsl);
      value.put("mqsl", mqsl);
      value.put("modified", modified);
      value.put("fetched", fetched);
      return value;
    } catch (JSONException ex) {
      // The checked JSONException is wrapped as IllegalStateException, so callers need no checked
      // handler.
      throw new IllegalStateException("QRZ cache record could not be encoded.", ex);
    }
  }

  /** Returns null for blank or malformed input or a record without a call. */
  public static QrzRecord fromJson(String raw) {
    if (raw == null || raw.trim().isEmpty()) return null;
    try {
      JSONObject value = new JSONObject(raw);
      // The call is the only required key; every other missing key falls back to "", false or 0.
      String call = BelletoUtils.normalizeUpper(value.optString("call", ""));
      if (call.isEmpty()) return null;
      return new QrzRecord(
          call,
          value.optString("name", ""),
          value.optString("nickname", ""),
          value.optString("aliases", ""),
          value.optString("city", ""),
          value.optString("state", ""),
          value.optString("country", ""),
          value.optString("grid", ""),
          value.optString("county", ""),
          value.optString("dxcc", ""),
          value.optString("class", ""),
          value.optString("expires", ""),
          value.optString("qslmgr", ""),
          value.optBoolean("eqsl", false),
          value.optBoolean("mqsl", false),
          value.optString("modified", ""),
          value.optLong("fetched", 0L));
    } catch (JSONException | RuntimeException ignored) {
      // Malformed JSON or any runtime failure gives null, the same as a missing record, so a
      // corrupt cache entry is treated as absent.
      return null;
    }
  }
}
