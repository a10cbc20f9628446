package unnamed;

public class DecodeAnchorRecord {
}
