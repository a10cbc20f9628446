package unnamed;

public class ChoiceAction {
}
