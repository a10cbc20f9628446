package unnamed;

public class ClubLogTransport {
}
