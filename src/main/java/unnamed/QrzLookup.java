package unnamed;

public class QrzLookup {
}
