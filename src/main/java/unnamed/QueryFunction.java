package unnamed;

/**
 * A database query step written as a function of its input (a Database, or for a few steps an
 * already prepared SqlStatement). It is also an Executable, so the database runners take it
 * directly.
 */
public interface QueryFunction extends Executable {
    Object apply(Object input);

    @Override
    default Object execute(Object input) {
        return apply(input);
    }
}
