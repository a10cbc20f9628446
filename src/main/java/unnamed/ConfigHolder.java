package unnamed;

public abstract class ConfigHolder {
    public static final TriFunction config;

    static {
        Combiner value = Combiner.INSTANCE;
        // The instance is checked as a three-argument function before it is stored in config.
        AlignmentWindow.beforeCheckcastToFunctionOfArity(3, value);
        config = value;
    }
}
