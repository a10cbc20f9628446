package unnamed;

/** The traffic filter chosen for the decode list; all traffic until the operator picks another. */
public class FilterSelection {
    public volatile TrafficFilter filter = TrafficFilter.ALL;
}
