package unnamed;

public class QsoSessionRecord {
}
