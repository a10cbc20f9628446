package unnamed;

public interface Fusable {
}
