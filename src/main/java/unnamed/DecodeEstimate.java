package unnamed;

public class DecodeEstimate {
}
