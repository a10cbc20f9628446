package unnamed;

public interface ErrorListener {
}
