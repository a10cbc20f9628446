package unnamed;

public class DecodedStation {
}
