package unnamed;

public class ConflictException {
}
