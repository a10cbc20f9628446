package unnamed;

public class CallDatabase {
}
