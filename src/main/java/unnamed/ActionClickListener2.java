package unnamed;

public class ActionClickListener2 {
}
