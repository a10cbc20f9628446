package unnamed;

import android.content.SharedPreferences;

/**
 * The QRZ Callbook (XML) login as it is written to preferences: the username and the password as
 * ciphertext with its IV. Null values are stored as absent, so (null, null, null) clears the login.
 */
public final class QrzCallbookWrite {
    // The same preference keys SettingsStore reads the login back from.
    public static final String KEY_USERNAME = "qrz_xml_username";
    public static final String KEY_PASSWORD_CIPHER = "qrz_xml_password_ciphertext";
    public static final String KEY_PASSWORD_IV = "qrz_xml_password_iv";

    public final String username;
    public final String passwordCiphertext;
    public final String passwordIv;

    public QrzCallbookWrite(String username, String passwordCiphertext, String passwordIv) {
        this.username = username;
        this.passwordCiphertext = passwordCiphertext;
        this.passwordIv = passwordIv;
    }

    /**
     * Puts the three values into an editor of preferences and returns it uncommitted, so the caller
     * decides between commit and apply (SettingsStore commits and rolls back on failure).
     */
    public SharedPreferences.Editor saveCredentials(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        put(editor, KEY_USERNAME, username);
        put(editor, KEY_PASSWORD_CIPHER, passwordCiphertext);
        put(editor, KEY_PASSWORD_IV, passwordIv);
        return editor;
    }

    private static void put(SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }
}
