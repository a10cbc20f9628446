package unnamed;

public class ActivityStateHolder {
}
