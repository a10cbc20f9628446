package unnamed;

public class QsoResumer {
}
