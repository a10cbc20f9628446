package unnamed;

public class FoxIdentity {
}
