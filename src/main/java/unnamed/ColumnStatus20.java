package unnamed;

public class ColumnStatus20 {
}
