package unnamed;

public class BufferedKlinkAssembler {
}
