package unnamed;

public class DecodeRecord {
}
