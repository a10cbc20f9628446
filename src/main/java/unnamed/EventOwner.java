package unnamed;

public class EventOwner {
}
