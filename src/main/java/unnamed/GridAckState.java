package unnamed;

public class GridAckState {
}
