package unnamed;

public class ActivityResultRegistryEntry {
}
