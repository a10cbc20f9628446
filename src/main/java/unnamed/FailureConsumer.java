package unnamed;

public class FailureConsumer {
}
