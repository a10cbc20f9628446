package unnamed;

public class CallsignHashCache {
}
