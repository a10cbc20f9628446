package unnamed;

public interface ConnectionFunction {
}
