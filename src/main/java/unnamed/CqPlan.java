package unnamed;

public class CqPlan {
}
