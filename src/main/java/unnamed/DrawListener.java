package unnamed;

public class DrawListener {
}
