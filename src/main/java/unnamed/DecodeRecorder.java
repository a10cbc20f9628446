package unnamed;

public class DecodeRecorder {
}
