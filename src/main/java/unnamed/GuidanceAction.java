package unnamed;

public class GuidanceAction {
}
