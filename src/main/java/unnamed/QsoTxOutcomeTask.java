package unnamed;

public class QsoTxOutcomeTask {
}
