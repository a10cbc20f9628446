package unnamed;

public class CqTransmitTarget {
}
