package unnamed;

/** Where a decode batch came from, known by its name (an enum's constant name serves). */
public interface DecodeSource {
    String name();
}
