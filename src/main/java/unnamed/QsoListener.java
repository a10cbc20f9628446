package unnamed;

public class QsoListener {
}
