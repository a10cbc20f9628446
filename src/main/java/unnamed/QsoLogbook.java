package unnamed;

public class QsoLogbook {
}
