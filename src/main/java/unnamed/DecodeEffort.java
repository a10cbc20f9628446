package unnamed;

public enum DecodeEffort {
}
