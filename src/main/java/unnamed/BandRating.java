package unnamed;

public class BandRating {
}
