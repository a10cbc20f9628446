package unnamed;

/** Told which map area the user tapped, by the area's key. */
public interface MapItemClickListener {
    void onItemSelected(String key);
}
