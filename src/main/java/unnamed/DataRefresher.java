package unnamed;

public class DataRefresher {
}
