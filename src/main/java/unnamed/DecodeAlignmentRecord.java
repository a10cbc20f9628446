package unnamed;

public class DecodeAlignmentRecord {
}
