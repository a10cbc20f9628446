package unnamed;

public class DecoderHost {
}
