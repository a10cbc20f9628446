package unnamed;

public class CallsignFilter {
}
