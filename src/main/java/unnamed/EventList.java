package unnamed;

public class EventList {
}
