package unnamed;

import java.util.function.Supplier;

/**
 * The QRZ logbook section of the services page. Each get() builds the panel afresh, since
 * buildLayout disposes the earlier view state before it builds a new one.
 */
public final class QrzLogbookSection implements Supplier<Object> {
    public final QrzLogbookPanel panel;

    public QrzLogbookSection(QrzLogbookPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object get() {
        // true builds the logbook panel; false would build the callbook credentials form.
        return panel.buildLayout(true);
    }
}
