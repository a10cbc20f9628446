package unnamed;

public class DecodeStage {
}
