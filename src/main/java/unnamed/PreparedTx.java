package unnamed;

public class PreparedTx {
}
