/*
 * Pairs a name with a boolean flag as a value object whose equality, hash and text all depend on
 * both fields.
 */
package unnamed;

public final class FlaggedName extends RadioUtil {
    public final boolean flag;
    public final String name;

    public FlaggedName(String name, boolean flag) {
        this.flag = flag;
        this.name = name;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof FlaggedName)) return false;
        if (flag != ((FlaggedName) other).flag) return false;
        if (!name.equals(((FlaggedName) other).name)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals: an equal flag and name always give equal hashes.
        return 31 * Boolean.hashCode(flag) + name.hashCode();
    }

    @Override
    public final String toString() {
        String clazz = FlaggedName.class.getSimpleName();
        Object[] objects = new Object[]{flag, name};
        // The fields are labelled "a" and "b" in that order, so the text reads like
        // FlaggedName[a=true, b=name].
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");

        String result = clazz + "[";

        for (int i = 0, n = names.length; i < n; i++) {
            String field = names[i];
            result = result + field + "=" + objects[i];
            if (i != names.length - 1) {
                result = result + ", ";
            }
        }

        result = result + "]";
        return result;
    }
}
