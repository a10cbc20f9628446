package unnamed;

public class ActivityResultLifecycleObserverHolder {
}
