package unnamed;

public class ActionResult {
}
