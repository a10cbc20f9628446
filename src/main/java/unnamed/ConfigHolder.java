package unnamed;

public abstract class ConfigHolder {
    public static final TriFunction config;

    static {
        Combiner value = Combiner.INSTANCE;
        // The instance is registered before it is stored in config.
        AlignmentWindow.register(3, value);
        config = value;
    }
}
