package unnamed;

public class ContestRule {
}
