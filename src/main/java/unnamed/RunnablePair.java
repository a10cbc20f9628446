/*
 * Value pair of two Runnables, with equality, hashing and a readable toString.
 */
package unnamed;

import java.util.Objects;

public final class RunnablePair extends RadioUtil {
    public final Runnable first;
    public final Runnable second;

    public RunnablePair(Runnable runnable, Runnable runnable2) {
        this.first = runnable;
        this.second = runnable2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof RunnablePair)) {
            return false;
        }
        RunnablePair runnablePair = (RunnablePair) obj;
        // first must be non-null here. second may be null on either side and still compare equal.
        return this.first.equals(runnablePair.first) && Objects.equals(this.second, runnablePair.second);
    }

    @Override
    public final int hashCode() {
        // This matches equals: 31 times first's hash plus second's hash, where a null second
        // hashes as 0.
        return Objects.hashCode(this.second) + (this.first.hashCode() * 31);
    }

    @Override
    public final String toString() {
        Object[] objArr = {this.first, this.second};
        // The field names a and b pair by index with objArr, giving for example RunnablePair[a=…,
        // b=…].
        String[] strArrSplit = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder sb = new StringBuilder(RunnablePair.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < strArrSplit.length; i++) {
            sb.append(strArrSplit[i]);
            sb.append("=");
            sb.append(objArr[i]);
            if (i != strArrSplit.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
