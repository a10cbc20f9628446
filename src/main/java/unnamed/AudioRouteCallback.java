package unnamed;

public class AudioRouteCallback {
}
