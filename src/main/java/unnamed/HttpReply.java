package unnamed;

public class HttpReply {
}
