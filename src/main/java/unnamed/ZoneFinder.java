package unnamed;

import java.util.Objects;

/**
 * The station's grid zone for the activation views: where the grid comes from (GridSource), read
 * as an AgentState (label the source, "manual" or "gps"; value the grid text; state the grid
 * tier; updated when the reading last changed). The reading keeps its time while nothing changes,
 * so views that compare summaries rebuild only on a change.
 */
public final class ZoneFinder {
    public final Source source;

    public ZoneFinder(GridSource grids) {
        this.source = new Source(grids);
    }

    public static final class Source {
        public final GridSource grids;
        private AgentState last;

        public Source(GridSource grids) {
            this.grids = grids;
        }

        /** The current grid reading; null while no grid source is attached. */
        public synchronized AgentState latest() {
            if (grids == null) {
                return null;
            }
            GridState state = grids.currentState();
            String label = state.manual ? "manual" : "gps";
            String value = state.text == null ? "----" : state.text.toString();
            String tier = String.valueOf(state.quality);
            AgentState previous = last;
            if (previous == null || !previous.label.equals(label) || !previous.value.equals(value)
                    || !Objects.equals(previous.state, tier)) {
                last = new AgentState(label, value, tier, Clock.now());
            }
            return last;
        }
    }
}
