package unnamed;

public class AdapterAction {
}
