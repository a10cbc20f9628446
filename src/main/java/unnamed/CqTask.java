package unnamed;

public class CqTask {
}
