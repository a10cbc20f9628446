/*
 * Pairs a string key with a value of type T; both references are final and set once.
 */
package unnamed;

public final class KeyedValue<T> {
  public final String key;
  public final T value;

  public KeyedValue(String key, T value) {
    this.key = key;
    this.value = value;
  }
}
