package unnamed;

public final record TripletKey(Band2 first, FtMode second, String third) {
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
