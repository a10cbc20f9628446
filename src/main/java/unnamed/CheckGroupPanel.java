package unnamed;

public class CheckGroupPanel {
}
