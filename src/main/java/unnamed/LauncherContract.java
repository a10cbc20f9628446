/*
 * Builds the Intent that launches each kind, lets permission kinds answer without any dialog when
 * every permission is already held, and turns the returned Intent and result code back into the
 * typed result. The three methods branch on the same kind field, so a new kind needs a case in
 * each. createIntent and parseResult treat any kind outside 0 to 2 as the single-permission kind
 * 3. The insert-adapter methods inherited from Clock are refused.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.belleto.app.MainActivity;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The activity-result contracts the activity registers its launchers with. kind 0 creates a
 * document (input: suggested file name; result: Uri or null), 1 opens a document (input: MIME
 * types; result: Uri or null), 2 asks for several permissions (input: names; result: map of name
 * to granted), 3 asks for one permission (input: name; result: Boolean).
 */
public final class LauncherContract extends Clock {
    /**
     * The permission names go out under EXTRA_PERMISSIONS, and parseResult reads them back,
     * together with EXTRA_PERMISSION_GRANT_RESULTS, from the result Intent.
     */
    public static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
    public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    public static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    public final int kind;

    public LauncherContract(int kind) {
        this.kind = kind;
    }

    @Override
    public Intent createIntent(MainActivity activity, Serializable input) {
        switch (kind) {
            case 0:
                // EXTRA_TITLE pre-fills the save dialog with the suggested name, while the
                // wildcard type lets the user save anywhere.
                return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_TITLE, (String) input);
            case 1:
                // The wildcard type keeps the picker open to all files, and EXTRA_MIME_TYPES
                // narrows it to the given types.
                return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .putExtra(Intent.EXTRA_MIME_TYPES, (String[]) input)
                        .setType("*/*");
            case 2:
                return new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, (String[]) input);
            default:
                return new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, new String[] {(String) input});
        }
    }

    /**
     * Permissions that are all granted already answer at once; documents always need the picker.
     */
    @Override
    public ImmediateResult immediateResult(MainActivity activity, Serializable input) {
        switch (kind) {
            case 2: {
                String[] permissions = (String[]) input;
                LinkedHashMap<String, Boolean> granted = new LinkedHashMap<>();
                // An empty or null list is answered at once with an empty map, and no dialog
                // starts.
                if (permissions == null || permissions.length == 0) {
                    return new ImmediateResult(granted);
                }
                for (String permission : permissions) {
                    // A single missing permission sends the whole request to the dialog. For
                    // example, [granted, denied] returns null after only the first entry was put.
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        return null;
                    }
                    granted.put(permission, Boolean.TRUE);
                }
                return new ImmediateResult(granted);
            }
            case 3:
                // A null name is never answered here, so it falls through to the launch.
                if (input != null && activity.checkSelfPermission((String) input) == PackageManager.PERMISSION_GRANTED) {
                    return new ImmediateResult(Boolean.TRUE);
                }
                return null;
            default:
                return null;
        }
    }

    @Override
    public Object parseResult(Intent intent, int resultCode) {
        switch (kind) {
            case 0:
            case 1:
                // A cancelled picker, or one that returns no Intent, gives null rather than a
                // stale Uri.
                return intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            case 2: {
                LinkedHashMap<String, Boolean> result = new LinkedHashMap<>();
                // A failed or cancelled request gives an empty map, not a map with every entry
                // false.
                if (intent == null || resultCode != Activity.RESULT_OK) {
                    return result;
                }
                String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
                int[] grants = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS);
                if (permissions == null || grants == null) {
                    return result;
                }
                // A permission with no grant entry (the request was interrupted) is left out.
                for (int i = 0; i < permissions.length && i < grants.length; i++) {
                    result.put(permissions[i], grants[i] == PackageManager.PERMISSION_GRANTED);
                }
                return result;
            }
            default: {
                if (intent == null || resultCode != Activity.RESULT_OK) {
                    return Boolean.FALSE;
                }
                // A Boolean result is TRUE if any grant entry is granted. For example, [0] gives
                // TRUE, while [-1] or a missing array gives FALSE.
                int[] grants = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS);
                if (grants != null) {
                    for (int grant : grants) {
                        if (grant == PackageManager.PERMISSION_GRANTED) {
                            return Boolean.TRUE;
                        }
                    }
                }
                return Boolean.FALSE;
            }
        }
    }

    // A contract is never an insert adapter: reaching these is a wiring error, as in Clock.
    @Override
    public void bind(SqlStatement statement, Object entity) {
        throw new UnsupportedOperationException("LauncherContract is not an insert adapter");
    }

    @Override
    public String createQuery() {
        throw new UnsupportedOperationException("LauncherContract is not an insert adapter");
    }
}
