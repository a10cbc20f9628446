/*
 * Immutable latitude and longitude pair with value equality, a matching hash and a labelled text
 * form.
 */
package unnamed;

public final class GeoPoint2 extends BaseRecord {

    public final double latitude, longitude;

    public GeoPoint2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final boolean equals(Object o) {
        // Through Double.compare, NaN equals itself while 0.0 and -0.0 differ, which agrees with
        // the Double.hashCode values used in hashCode.
        if (o instanceof GeoPoint2) {
            GeoPoint2 other = (GeoPoint2) o;
            // Both coordinates are compared with Double.compare.
            if (Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The result is 31 times the latitude hash plus the longitude hash, so swapped coordinates
        // usually hash differently.
        int result = Double.hashCode(latitude) * 31;
        return Double.hashCode(longitude) + result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[] {latitude, longitude};
        String[] names;
        // The labels come from splitting "a;b" into a and b, so a point at 1.5, 2.5 prints as
        // GeoPoint2[a=1.5, b=2.5].
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        StringBuilder builder = new StringBuilder(GeoPoint2.class.getSimpleName());
        builder.append("[");
        for (int index = 0; index < names.length; index++) {
            builder.append(names[index]);
            builder.append("=");
            builder.append(values[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
