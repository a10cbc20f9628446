package unnamed;

public class HubCollaborator {
}
