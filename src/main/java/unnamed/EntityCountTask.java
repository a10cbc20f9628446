package unnamed;

public class EntityCountTask {
}
