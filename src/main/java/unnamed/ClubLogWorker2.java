package unnamed;

public class ClubLogWorker2 {
}
