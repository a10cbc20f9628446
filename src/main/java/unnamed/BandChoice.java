package unnamed;

public class BandChoice {
}
