/*
 * Forwards each accepted value to one of two actions on an ActivityBinding, picked by the kind
 * given at construction and never changed afterwards.
 */
package unnamed;

import android.widget.EditText;

import app.belleto.app.MainPanelController;

import java.util.function.Consumer;

public final class ConsumerAdapter2 implements Consumer {
    // 0 passes text on to the binding, any other value styles an EditText
    public final int kind;
    public final ActivityBinding target;

    public ConsumerAdapter2(ActivityBinding activityBinding, int i) {
        this.kind = i;
        this.target = activityBinding;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.kind;
        ActivityBinding activityBinding = this.target;
        switch (i) {
            case 0:
                activityBinding.applyPrimaryText((String) obj);
                return;
            default:
                // Each branch casts the value, so a value of the wrong type for the kind throws
                // ClassCastException; the chain below also casts the panel controller and the
                // styler to fixed types.
                EditText editText = (EditText) obj;
                ((ThemedWidgetStyler) ((MainPanelController) activityBinding.parent.activity.services.panelController).host.activity.views.sessionPanel.styler).styleEditText(editText);
                return;
        }
    }
}
