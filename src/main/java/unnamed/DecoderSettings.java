package unnamed;

public class DecoderSettings {
}
