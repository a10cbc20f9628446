package unnamed;

public class ParcelCodecBase {
}
