package unnamed;

public class QrzStation {
}
