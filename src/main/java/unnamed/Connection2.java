package unnamed;

public class Connection2 {
}
