package unnamed;

public enum ActionType {
    QSO, AUTO_CQ, AUTO_TUNE, TUNE;
}
