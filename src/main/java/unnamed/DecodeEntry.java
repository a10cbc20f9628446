package unnamed;

public class DecodeEntry {
}
