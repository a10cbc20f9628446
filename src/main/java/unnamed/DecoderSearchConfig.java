package unnamed;

public class DecoderSearchConfig {
}
