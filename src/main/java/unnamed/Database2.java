package unnamed;

public class Database2 {
}
