package unnamed;

public class Action3 {
}
