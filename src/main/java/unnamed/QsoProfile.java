package unnamed;

public class QsoProfile {
}
