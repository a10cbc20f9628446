package unnamed;

public class AssistOptions {
}
