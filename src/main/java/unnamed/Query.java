package unnamed;

public interface Query<T> {
}
