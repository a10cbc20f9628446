package unnamed;

public final class DecodeKeys {
}
