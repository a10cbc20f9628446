package unnamed;

public class GridExchange {
}
