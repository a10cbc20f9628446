package unnamed;

public class HorizonResult {
}
