package unnamed;

/** The rig connection the operating screen holds open; leaving the screen closes it. */
public interface RigLink extends AutoCloseable {
    @Override
    void close();
}
