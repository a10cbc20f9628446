package unnamed;

/** One radio setting to write over CAT: its name and the value it is to take. */
public final class RadioSetting {
    public final String name;
    public final String value;

    public RadioSetting(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
