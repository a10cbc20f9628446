package unnamed;

public interface QsoStateFormatter {
}
