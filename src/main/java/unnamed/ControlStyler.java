package unnamed;

public class ControlStyler {
}
