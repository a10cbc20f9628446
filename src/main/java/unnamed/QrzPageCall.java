package unnamed;

public class QrzPageCall {
}
