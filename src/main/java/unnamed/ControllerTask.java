package unnamed;

/**
 * An empty public class whose only constructor is the implicit no-argument one.
 */
public class ControllerTask {
}
