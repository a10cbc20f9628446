package unnamed;

public class ProjectionForm {
}
