package unnamed;

public class Gate {
}
