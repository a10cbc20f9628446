package unnamed;

public class ExchangeRequest {
}
