package unnamed;

public class ArgsAction {
}
