package unnamed;

/**
 * The LoTW history review snapshot as the loader hands it to the panel: the account state, the
 * pending reviews with their count, and the error name ("" when the load worked). The panel reads
 * the fields directly, so they are public fields, not record accessors.
 */
public final class TripletKey {
    public final AccountState first;
    public final IndexedEntries second;
    public final String third;

    public TripletKey(AccountState first, IndexedEntries second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TripletKey)) return false;
        TripletKey other = (TripletKey) o;
        return java.util.Objects.equals(first, other.first) && java.util.Objects.equals(second, other.second)
                && java.util.Objects.equals(third, other.third);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        // Labels are a, b, c and are paired with values by position, so both lists must stay the
        // same length.
        var fieldNames = "a;b;c";
        var value = new Object[]{ first, second, third };
        var fieldNamList = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
        var result = new StringBuilder(TripletKey.class.getSimpleName()).append("[");

        for (var idx = 0; idx < fieldNamList.length; idx++) {
            result.append(fieldNamList[idx]).append("=").append(value[idx]);
            
            if (idx != fieldNamList.length - 1) {
                result.append(", ");
            }
        }

        return result.append("]").toString();
    }
}
