package unnamed;

public class QrzCallbook {
}
