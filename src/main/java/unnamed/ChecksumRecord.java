package unnamed;

public class ChecksumRecord {
}
