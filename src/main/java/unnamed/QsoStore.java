package unnamed;

public class QsoStore {
}
