package unnamed;

public class PermanentIgnoreListener {
}
