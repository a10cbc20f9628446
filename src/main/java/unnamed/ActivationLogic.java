package unnamed;

import android.app.Activity;

/**
 * The POTA reference helper of the activation start form. The start action reads it as the
 * form's dialog host: its locations are the references already chosen for the activation.
 */
public class ActivationLogic extends DialogHost {
    public ActivationLogic(Activity activity, ThemeColors theme, AppSupport support, ActivationSession2 search,
                           PrimaryField primaryField) {
        super(activity, theme, support, search, primaryField);
    }
}
