package unnamed;

public final class ErrorCodes {
}
