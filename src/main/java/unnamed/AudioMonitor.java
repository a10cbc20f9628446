package unnamed;

public class AudioMonitor {
}
