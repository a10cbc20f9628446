package unnamed;

public class DecodeHost {
}
