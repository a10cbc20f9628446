package unnamed;

public class PermitPool {
}
