package unnamed;

public class QSO {
}
