package unnamed;

public class GeneratedTransmission {
}
