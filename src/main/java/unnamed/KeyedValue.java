package unnamed;

/**
 * Pairs a key with a status. Both fields are stored as given.
 */
public final class KeyedValue {
  public final String key;
  public final ResultStatus value;

  public KeyedValue(String key, ResultStatus value) {
    this.key = key;
    this.value = value;
  }
}
