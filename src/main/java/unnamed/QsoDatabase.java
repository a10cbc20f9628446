package unnamed;

public class QsoDatabase {
}
