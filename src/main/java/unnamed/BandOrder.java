/*
 * Orders values by major number and then by minor number; the two strings are carried along and
 * play no part in the comparison.
 */
package unnamed;

public final class BandOrder
        implements Comparable {
    public final String name;

    public final String label;

    public final int minor;

    public final int major;

    public BandOrder(int major, int minor, String freq, String mode) {
        // getClass() on each argument throws NullPointerException early, so a null freq or mode
        // never reaches the fields.
        freq.getClass();
        mode.getClass();
        this.major = major;
        this.minor = minor;
        name = freq;
        label = mode;
    }

    @Override
    public final int compareTo(Object o) {
        BandOrder rhs = (BandOrder) o;
        rhs.getClass();
        // The major difference decides first, so (3,9) compared with (4,0) gives -1; minor is
        // compared only when major ties.
        int ret = major - rhs.major;
        if (ret == 0) {
            ret = minor - rhs.minor;
        }
        return ret;
    }
}
