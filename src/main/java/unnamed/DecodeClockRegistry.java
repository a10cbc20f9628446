package unnamed;

public class DecodeClockRegistry {
}
