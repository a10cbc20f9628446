package unnamed;

/** Makes a value on demand, for example a lazy value's initial value or a DAO. */
public interface ResultSource {
    Object create();
}
