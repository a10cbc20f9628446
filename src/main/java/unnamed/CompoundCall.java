package unnamed;

public class CompoundCall {
}
