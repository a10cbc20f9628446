package unnamed;

public class FrequencyChanger {
}
