package unnamed;

public class PredictionContext {
}
