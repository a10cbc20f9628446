package unnamed;

public interface ArityFunction {
}
