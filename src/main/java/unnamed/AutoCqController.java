package unnamed;

public class AutoCqController {
}
