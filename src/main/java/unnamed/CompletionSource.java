package unnamed;

public class CompletionSource {
}
