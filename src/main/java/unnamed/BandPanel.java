package unnamed;

public class BandPanel {
}
