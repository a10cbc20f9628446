package unnamed;

public class HttpFormClient {
}
