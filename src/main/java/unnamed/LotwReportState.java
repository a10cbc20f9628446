/*
 * Immutable set of five values saved to shared preferences under fixed keys. Its constructors
 * differ in how they clean input: mode 1 stores values unchanged, the other mode validates, one
 * constructor trims and uppercases, and one passes each string through normalizeCall. fromContact
 * fills it from a contact record by putting band, frequency and mode label into the ciphertext, IV
 * and station fields. save only prepares an editor.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.Locale;

public final class LotwReportState {
   public final String login;
   public final String passwordCiphertext;
   public final String passwordIv;
   public final long checkedAt;
   public final String checkedStation;

   // Mode 1 stores the values as given; any other mode validates them first.
   public LotwReportState(int mode, long checkedAt, String login, String passwordCiphertext, String passwordIv, String checkedStation) {
      switch (mode) {
         case 1:
            this.login = login;
            this.passwordCiphertext = passwordCiphertext;
            this.passwordIv = passwordIv;
            this.checkedStation = checkedStation;
            this.checkedAt = checkedAt;
            return;
         default:
            // The login must pass CallsignValidator and the ciphertext must be non-null, then
            // ciphertext, IV and station must not be blank. An empty string counts as blank,
            // because allMatch over no code points is true.
            if (!CallsignValidator.isValid(login) || passwordCiphertext == null
                  || passwordCiphertext.codePoints().allMatch(Character::isWhitespace)
                  || passwordIv.codePoints().allMatch(Character::isWhitespace)
                  || checkedStation.codePoints().allMatch(Character::isWhitespace)) {
               RemoteDataLoader.throwIllegalMessage("LoTW signing contact is incomplete.");
               throw null;
            }
            this.login = login;
            this.passwordCiphertext = passwordCiphertext;
            this.passwordIv = passwordIv;
            this.checkedStation = checkedStation;
            // The fields are assigned before this check, but a throw here still aborts
            // construction, so no object with a non-positive time escapes.
            if (checkedAt <= 0L) {
               RemoteDataLoader.throwIllegalMessage("LoTW contact needs a saved UTC start time.");
               throw null;
            }
            this.checkedAt = checkedAt;
            return;
      }
   }

    public LotwReportState(String login, long checkedAt, String hexPassword, String hexIv, String checkedStation) {

        // Null login, ciphertext or IV become empty strings, and those three are trimmed and
        // uppercased with Locale.US so case and spacing don't matter later; the station is only
        // trimmed.
        this.login = login == null ? "" : login.trim().toUpperCase(Locale.US);
        this.checkedAt = checkedAt;
        this.passwordCiphertext = hexPassword == null ? "" : hexPassword.trim().toUpperCase(Locale.US);
        this.passwordIv = hexIv == null ? "" : hexIv.trim().toUpperCase(Locale.US);
        this.checkedStation = checkedStation.trim();
    }

   public static LotwReportState fromContact(QsoRecord2 record) {
      RadioMode mode = record.mode;
      // Needs a positive start time, a present mode and a band name that is not blank, the empty
      // string included.
      if (record.startMillis <= 0L || mode == null
            || record.resolvedBandName().chars().allMatch(Character::isWhitespace)) {
         RemoteDataLoader.throwIllegalMessage(
               "LoTW contact needs a saved UTC start time and valid band.");
         // This return null is reached only if throwIllegalMessage returns.
         return null;
      }

      // Mode 0 runs the validating constructor: the callsign becomes the login, the uppercased
      // band goes in the ciphertext field, the frequency text in the IV field and the mode label
      // in the station field.
      return new LotwReportState(
          0, record.startMillis, record.callsign,
            record.resolvedBandName().toUpperCase(Locale.US),
            record.frequencyMhz(),
              mode.label);
   }

   /**
    * The editor comes back uncommitted, so nothing is persisted until the caller commits or
    * applies it.
    */
   public SharedPreferences.Editor save(SharedPreferences prefs) {
      return prefs.edit().putString("lotw_report_login_v1", login).
              putString("lotw_report_password_ciphertext_v1", passwordCiphertext).
              putString("lotw_report_password_iv_v1", passwordIv).
              putString("lotw_report_checked_station_v1", checkedStation).
              putLong("lotw_report_checked_at_v1", checkedAt);
   }

   public LotwReportState(String login, String passwordCiphertext, String passwordIv, long checkedAt, String checkedStation)
   {
      this.login = PotaAutoSpotter.normalizeCall(login);
      this.passwordCiphertext = PotaAutoSpotter.normalizeCall(passwordCiphertext);
      this.passwordIv = PotaAutoSpotter.normalizeCall(passwordIv);
      this.checkedAt = checkedAt;
      this.checkedStation = PotaAutoSpotter.normalizeCall(checkedStation);
   }
   public String toKeyString()
   {
      // The station is left out, so two states that differ only there give the same key.
      return login + "|" + passwordCiphertext + "|" + checkedAt + "|" + passwordIv;
   }
}
