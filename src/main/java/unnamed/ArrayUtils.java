/*
 * Static helpers over raw Object arrays: deep equality, range copies, and building lists and sets
 * from an array. Both builders return shared empty instances or single-item collections for short
 * input, and a new collection otherwise.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Raw-array helpers. */
public abstract class ArrayUtils {
  /**
   * Two null arrays are equal through the identity check; a single null argument throws
   * NullPointerException on its length.
   */
  public static boolean arraysDeepEquals(final Object[] a, final Object[] b) {
    if (a == b) return true;
    if (a.length != b.length) return false;
    for (int i = 0, k = a.length; i < k; i++) {
      Object left = a[i];
      Object right = b[i];
      if (left == right) continue;
      if (left == null || right == null) return false;
      // Nested Object[] values recurse, and primitive arrays of the same type are compared element
      // by element. Mismatched kinds, such as int[] against long[], reach left.equals, which for
      // arrays is identity, so they compare unequal.
      if (left instanceof Object[] && right instanceof Object[]) {
        if (!arraysDeepEquals((Object[]) left, (Object[]) right)
        ) return false;
      } else if (left instanceof byte[] && right instanceof byte[]) {
        if (!Arrays.equals((byte[]) left, (byte[]) right)) return false;
      } else if (left instanceof short[] && right instanceof short[]) {
        if (!Arrays.equals((short[]) left, (short[]) right)) return false;
      } else if (left instanceof int[] && right instanceof int[]) {
        if (!Arrays.equals((int[]) left, (int[]) right)) return false;
      } else if (left instanceof long[] && right instanceof long[]) {
        if (!Arrays.equals((long[]) left, (long[]) right)) return false;
      } else if (left instanceof float[] && right instanceof float[]) {
        if (!Arrays.equals((float[]) left, (float[]) right)) return false;
      } else if (left instanceof double[] && right instanceof double[]) {
        if (!Arrays.equals((double[]) left, (double[]) right)) return false;
      } else if (left instanceof char[] && right instanceof char[]) {
        if (!Arrays.equals((char[]) left, (char[]) right)) return false;
      } else if (left instanceof boolean[] && right instanceof boolean[]) {
        if (!Arrays.equals((boolean[]) left, (boolean[]) right)) return false;
      } else {
        if (!left.equals(right)) return false;
      }
    }
    return true;
  }

  /**
   * The destination offset comes before the source range, unlike System.arraycopy; sourceFrom 2
   * and sourceTo 5 copy three elements.
   */
  public static void copyRange(Object[] source, Object[] destination, int destinationOffset, int sourceFrom, int sourceTo) {
    System.arraycopy(source, sourceFrom, destination, destinationOffset, sourceTo - sourceFrom);
  }

  public static Object[] copyOfRangeChecked(Object[] source, int fromIndex, int toIndex) {
    // Arrays.copyOfRange alone would pad with nulls past the end, so this check rejects that case;
    // other bad bounds get the exceptions Arrays.copyOfRange throws.
    if (toIndex > source.length) {
      throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + source.length + ").");
    } else {
      return Arrays.copyOfRange(source, fromIndex, toIndex);
    }
  }

  public static List listOf(Object[] elements) {
    int length = elements.length;
    // Zero elements give the shared empty list and one gives a single-item list; two or more go
    // into a new ArrayList.
    return length != 0 ? length != 1 ? new ArrayList(new ArrayCollection(elements, false)) : AlignmentWindow.singleItemList(elements[0]) : EmptyListValue.INSTANCE;
  }

  public static Set setOf(Object[] elements) {
    int length = elements.length;
    if (length == 0)
      return EmptySetValue.INSTANCE;
    // A single element gives an immutable Collections.singleton, while two or more give a mutable
    // set.
    if (length == 1) {
      return Collections.singleton(elements[0]);
    } else {
      // LinkedHashSet keeps first-occurrence order and drops repeats, so {a, b, a} yields [a, b].
      Set linkedHashSet = new LinkedHashSet(MapUtilsKt.mapCapacity(elements.length));
      int i = 0;
      for (int length2 = elements.length; i < length2; i++) {
        linkedHashSet.add(elements[i]);
      }
      return linkedHashSet;
    }
  }
}
