/*
 * Says which side opened a QSO and carries its display label. fromName and parse map only the
 * exact name THEY_CALLED_US to that constant; any other name, null included, gives WE_CALLED_THEM.
 */
package unnamed;

public enum CallDirection {
    WE_CALLED_THEM("We called them"),
    THEY_CALLED_US("They called us");

    public final String label;

    CallDirection(String label) {
        this.label = label;
    }

    public static CallDirection fromName(String name) {
        return "THEY_CALLED_US".equals(name) ?
            THEY_CALLED_US : WE_CALLED_THEM;
    }

    public static CallDirection parse(String name) {
        return fromName(name);
    }

    public final boolean isTheyCalledUs() {
        return this == THEY_CALLED_US;
    }
}
