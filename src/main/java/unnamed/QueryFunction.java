package unnamed;

public interface QueryFunction {
}
