package unnamed;

public class CqMode {
}
