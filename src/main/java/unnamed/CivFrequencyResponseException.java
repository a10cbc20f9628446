package unnamed;

public class CivFrequencyResponseException {
}
