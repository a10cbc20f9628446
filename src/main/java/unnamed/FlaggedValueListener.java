package unnamed;

/** Told each time a flagged value changes. */
public interface FlaggedValueListener {
    void onSignal(FlaggedValue2 value);
}
