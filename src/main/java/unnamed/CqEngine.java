package unnamed;

public class CqEngine {
}
