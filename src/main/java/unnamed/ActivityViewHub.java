package unnamed;

public class ActivityViewHub {
}
