package unnamed;

public class DecodeRequest {
}
