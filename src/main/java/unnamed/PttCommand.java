package unnamed;

public interface PttCommand {
}
