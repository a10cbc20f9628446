package unnamed;

public interface HubFunction {
}
