package unnamed;

public class AudioRouteSwitcher {
}
