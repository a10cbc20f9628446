package unnamed;

public class Authorization {
}
