package unnamed;

import android.view.View;

/**
 * The two rows of three transmit buttons on the operating screen. A locked row keeps its buttons
 * disabled while a transmission owns the radio; unlocking leaves each button as it is.
 */
public final class TxConsole {
    public final View primaryFirst;
    public final View primarySecond;
    public final View primaryThird;
    public final View secondaryFirst;
    public final View secondarySecond;
    public final View secondaryThird;
    public boolean primaryLocked;
    public boolean secondaryLocked;

    public TxConsole(View primaryFirst, View primarySecond, View primaryThird,
                     View secondaryFirst, View secondarySecond, View secondaryThird) {
        this.primaryFirst = primaryFirst;
        this.primarySecond = primarySecond;
        this.primaryThird = primaryThird;
        this.secondaryFirst = secondaryFirst;
        this.secondarySecond = secondarySecond;
        this.secondaryThird = secondaryThird;
    }
}
