package unnamed;

/**
 * Pairs a key with a status. Both fields are stored as given.
 */
public final class KeyedValue {
  public final String key;
  public final Outcome value;

  public KeyedValue(String key, Outcome value) {
    this.key = key;
    this.value = value;
  }
}
