/*
 * Holds two final references and equals another pair only when both components match under
 * BelletoUtils.objectsEqual. hashCode is 31 times the first component's hash plus the second's,
 * with null counted as 0, and toString prints "(first, second)".
 */
package unnamed;

import java.io.Serializable;

public final class ObjectPair implements Serializable {
  public final Object first;
  public final Object second;

  public ObjectPair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof ObjectPair)) {
      return false;
    } else {
      ObjectPair that = (ObjectPair) other;
      if (!BelletoUtils.objectsEqual(this.first, that.first)) {
        return false;
      } else {
        return BelletoUtils.objectsEqual(this.second, that.second);
      }
    }
  }

  @Override
  public int hashCode() {
    int h = 0;
    h = 31 * h + (this.first == null ? 0 : this.first.hashCode());
    h = 31 * h + (this.second == null ? 0 : this.second.hashCode());
    return h;
  }

  @Override
  public String toString() {
    return "(" + this.first + ", " + this.second + ")";
  }
}
