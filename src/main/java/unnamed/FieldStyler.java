package unnamed;

public class FieldStyler {
}
