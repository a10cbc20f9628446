package unnamed;

public interface BodyRunner {
}
