package unnamed;

public class QmxFirmware {
}
