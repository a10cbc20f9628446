package unnamed;

public class FrameSendHook {
}
