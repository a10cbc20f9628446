package unnamed;

public class FrequencyPlan {
}
