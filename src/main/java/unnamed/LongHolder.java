package unnamed;

/** A long read from the radio, or none (null) when the read failed or gave no usable value. */
public final class LongHolder {
    public final Long value;

    public LongHolder(Long value) {
        this.value = value;
    }

    public boolean isPresent() {
        return value != null;
    }
}
