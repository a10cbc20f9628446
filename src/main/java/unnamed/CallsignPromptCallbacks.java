package unnamed;

public class CallsignPromptCallbacks {
}
