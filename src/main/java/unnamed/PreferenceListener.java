package unnamed;

public class PreferenceListener {
}
