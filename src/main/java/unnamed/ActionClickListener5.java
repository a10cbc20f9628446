package unnamed;

public class ActionClickListener5 {
}
