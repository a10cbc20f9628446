package unnamed;

import android.widget.CompoundButton;

/**
 * Kind 2 is the "show password" box of the QRZ login form: checked shows the password in clear text.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final LogbookView view;

    public CheckChangeListener(int kind, LogbookView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (kind) {
            case 2:
                view.setPasswordMode(!checked);
                return;
            default:
                throw new IllegalStateException("CheckChangeListener kind " + kind);
        }
    }
}
