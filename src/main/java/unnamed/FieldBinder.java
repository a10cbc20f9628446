package unnamed;

public class FieldBinder {
}
