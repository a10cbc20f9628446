package unnamed;

public class QrzLogbook {
}
