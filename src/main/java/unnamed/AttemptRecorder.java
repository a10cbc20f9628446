package unnamed;

public class AttemptRecorder {
}
