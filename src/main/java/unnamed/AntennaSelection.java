package unnamed;

public class AntennaSelection {
}
