package unnamed;

public class CommandCall {
}
