package unnamed;

public class GnssFix {
}
