package unnamed;

public class DecoderSettingsState {
}
