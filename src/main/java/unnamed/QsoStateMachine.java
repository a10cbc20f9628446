package unnamed;

public class QsoStateMachine {
}
