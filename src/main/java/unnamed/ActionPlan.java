package unnamed;

public class ActionPlan {
}
