package unnamed;

import android.widget.LinearLayout;

/**
 * The main screen view as the operating screen's controller holds it (Controller.view): the
 * operator cards are placed in binding.operating.statusCards, the status-card row of the
 * operating section.
 */
public final class MainView {
    public final Binding binding;

    public MainView(LinearLayout statusCards) {
        this.binding = new Binding(new Operating(statusCards));
    }

    /** The main view's sections. */
    public static final class Binding {
        public final Operating operating;

        public Binding(Operating operating) {
            this.operating = operating;
        }
    }

    /** The operating section: the row the status cards are rebuilt into on every render. */
    public static final class Operating {
        public final LinearLayout statusCards;

        public Operating(LinearLayout statusCards) {
            this.statusCards = statusCards;
        }
    }
}
