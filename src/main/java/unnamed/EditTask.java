package unnamed;

public class EditTask {
}
