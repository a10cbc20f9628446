package unnamed;

/** Told which overlay area of the map was tapped, by the area's name. */
public interface PathTapListener {
    void onAreaTapped(String name);
}
