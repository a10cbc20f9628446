package unnamed;

public class QsoRepository {
}
