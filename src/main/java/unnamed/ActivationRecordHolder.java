package unnamed;

public class ActivationRecordHolder {
}
