package unnamed;

public interface CqHost {
}
