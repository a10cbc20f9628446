package unnamed;

public class HuntController {
}
