/*
 * Click listener that hands a fixed Boolean to its consumer on every click: FALSE when value is 0,
 * and TRUE for any other value.
 */
package unnamed;

import android.view.View;

public final class BooleanClickListener implements View.OnClickListener {
    public final int value;
    public final ActionConsumer consumer;

    public BooleanClickListener(ActionConsumer consumer, int value) {
        this.value = value;
        this.consumer = consumer;
    }

    @Override
    public final void onClick(View v) {
        switch (value) {
            case 0:
                consumer.accept(Boolean.FALSE);
                break;
            default:
                consumer.accept(Boolean.TRUE);
        }
    }
}
