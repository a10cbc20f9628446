package unnamed;

public class ActiveFlag {
}
