package unnamed;

public class BackingMap {
}
