package unnamed;

public interface ProbeTask {
}
