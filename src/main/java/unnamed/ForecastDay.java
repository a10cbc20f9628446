package unnamed;

public class ForecastDay {
}
