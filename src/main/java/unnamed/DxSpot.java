package unnamed;

public class DxSpot {
}
