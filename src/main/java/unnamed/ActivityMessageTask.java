package unnamed;

public class ActivityMessageTask {
}
