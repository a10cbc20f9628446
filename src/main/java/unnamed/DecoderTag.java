package unnamed;

public class DecoderTag {
}
