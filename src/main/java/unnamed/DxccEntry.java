package unnamed;

public class DxccEntry {
}
