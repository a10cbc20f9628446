package unnamed;

public class ParamSet {
}
