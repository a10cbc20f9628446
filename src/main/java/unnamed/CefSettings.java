package unnamed;

public class CefSettings {
}
