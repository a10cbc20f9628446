package unnamed;

public interface FlaggedValueListener {
}
