package unnamed;

public class ChangeUpdate {
}
